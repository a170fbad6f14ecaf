/*
 * Text field for typing or pasting a colon-separated Bluetooth address. Every edit is reformatted
 * through DeviceIdentity, and the caret is kept after the same number of hex digits. Context-menu
 * paste goes to pasteAddress, which replaces the whole text.
 */
package dev.carmode.carplusprobe;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.LocaleList;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import io.github.lantevik.cardeck.util.DeviceIdentity;

import java.util.Locale;

final class BluetoothAddressField extends EditText {
 BluetoothAddressField(Context context) {
  super(context);
  setSingleLine(true);
  setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
  setImeHintLocales(new LocaleList(Locale.ENGLISH));
  setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
  setSelectAllOnFocus(true);
  setTextDirection(TEXT_DIRECTION_LTR);
  setHint("AA:BB:CC:DD:EE:FF");
  addTextChangedListener(new TextWatcher() {
   // formatting mutes the watcher while it rewrites the text itself; adjacentDigit is the index of
   // a digit to delete along with a removed colon, or -1.
   private boolean formatting; private int adjacentDigit;

   @Override public void beforeTextChanged(CharSequence source, int start, int removed, int added) {
    if (formatting) return;
    adjacentDigit = -1;
    if (removed != 1 || added != 0 || source.charAt(start) != ':' || getSelectionStart() != getSelectionEnd()) return;
    // A caret just after the colon means backspace, so the digit before it goes; otherwise it is a
    // forward delete, and the next digit, now at start, goes. In AA:BB a backspace at 3 gives
    // start 2 and deleted 1.
    int cursor = getSelectionEnd(), deleted = cursor == start + 1 ? start - 1 : start;
    adjacentDigit = deleted;
   }

   @Override public void onTextChanged(CharSequence text, int start, int removed, int added) {}

   @Override public void afterTextChanged(Editable value) {
    if (formatting) return;
    setError(null);
    String raw = value.toString();
    int cursor = Selection.getSelectionEnd(value);
    if (cursor < 0) cursor = raw.length();
    if (adjacentDigit >= 0 && adjacentDigit < raw.length()) {
     raw = raw.substring(0, adjacentDigit) + raw.substring(adjacentDigit + 1);
     cursor = adjacentDigit;
    }
    DeviceIdentity identity = DeviceIdentity.INSTANCE;
    String inputAddress = identity.formatAddressInput(raw);
    if (inputAddress == null) {
     inputAddress = identity.addressFromClipboard(raw);
     // Text that neither call accepts is left as typed.
     if (inputAddress == null) return;
     cursor = raw.length();
    }
    String address = inputAddress;
    // Leaving already formatted text untouched keeps the user's caret where it is.
    if (address.contentEquals(value)) return;
    int meaningful = 0;
    for (int i = 0; i < cursor; i++) if (Character.digit(raw.charAt(i), 16) >= 0) meaningful++;
    // In colon-split pairs the n-th digit ends at n + (n - 1) / 2, so three digits put the caret
    // at 4, just after AA:B.
    int desired = meaningful == 0 ? 0 : Math.min(address.length(), meaningful + (meaningful - 1) / 2);
    formatting = true;
    try {
     value.replace(0, value.length(), address);
     Selection.setSelection(value, desired);
    } finally { formatting = false; }
   }
  });
 }

 void pasteAddress() {
  ClipboardManager clipboard = getContext().getSystemService(ClipboardManager.class);
  ClipData clip = clipboard.getPrimaryClip();
  // Only a clip holding exactly one item is read.
  CharSequence text = clip != null && clip.getItemCount() == 1 ? clip.getItemAt(0).getText() : null;
  String address = text == null ? null : DeviceIdentity.INSTANCE.addressFromClipboard(text.toString());
  if (address == null) {
   requestFocus();
   setError("剪贴板中没有有效的本机蓝牙地址");
   return;
  }
  setText(address);
  setSelection(length());
 }

 @Override public boolean onTextContextMenuItem(int id) {
  // Both paste actions go through pasteAddress instead of inserting at the caret.
  if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
   pasteAddress();
   return true;
  }
  return super.onTextContextMenuItem(id);
 }
}
