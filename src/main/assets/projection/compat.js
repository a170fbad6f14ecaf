/*
 * Compatibility page logic in old syntax with XMLHttpRequest; every POST goes under /compat/ with
 * the x-carmode-compat header, which older browsers need because they send no Origin. poll()
 * claims access (/compat/claim; the token is shared with the main page through sessionStorage),
 * starts (/compat/start) and then reports the page to /compat/state every second; once the phone
 * has a picture it opens the JPEG viewer (/compat/open, which sets the image cookie) and next()
 * loads /compat/frame images one after another. Pointer events on the picture go to /compat/touch
 * one at a time with the last state tick. When the menu gives the sound to the browser, pull()
 * fetches PCM batches from /compat/audio and plays them with Web Audio, confirming what started
 * playing. window.projection is what menu.js calls.
 */
(function () {
  var box = document.getElementById('frame-box');
  var message = document.getElementById('message');
  var startButton = document.getElementById('start');
  var token = sessionStorage.getItem('carmode_token') || '';
  var kept = !!token, view = hex(16), state = {}, tick = -1, runs = 0, started = false, ended = false;
  var frame = null, frameLoops = 0, frameNumber = 0, loadedAt = 0;
  var pressed = false, touchSeq = 0, queue = [], sending = false, moveAt = 0;
  var output = 'phone', context = null, audioRun = 0, played = 0, playAt = 0, scheduled = [];

  function hex(bytes) {
    var values = new Uint8Array(bytes), text = '';
    window.crypto.getRandomValues(values);
    for (var i = 0; i < bytes; i++) text += (values[i] < 16 ? '0' : '') + values[i].toString(16);
    return text;
  }

  function clamp(value) { return Math.min(1, Math.max(0, value)); }

  function later(callback, ms) { setTimeout(callback, ms); }

  function post(path, body, done, binary) {
    var request = new XMLHttpRequest();
    request.open('POST', path);
    request.setRequestHeader('Content-Type', 'application/json');
    request.setRequestHeader('x-carmode-compat', '1');
    if (token) request.setRequestHeader('Authorization', 'Bearer ' + token);
    if (binary) request.responseType = 'arraybuffer';
    request.timeout = 6000;
    request.onloadend = function () {
      var data = {};
      if (!binary) try { data = JSON.parse(request.responseText); } catch (error) {}
      if (done) done(request.status, data, binary ? request.response : null);
    };
    request.send(JSON.stringify(body || {}));
  }

  // An empty text means the picture is showing and the notice is hidden.
  function show(text, button) {
    message.textContent = text;
    startButton.textContent = button || '';
    startButton.hidden = !button;
    document.body.className = text ? '' : 'playing';
  }

  function forget() {
    token = '';
    sessionStorage.removeItem('carmode_token');
  }

  function end(text) {
    runs++;
    ended = true;
    sound('phone');
    show(text || '本次接入已结束', '重新接入');
  }

  function poll(run) {
    if (run !== runs) return;
    if (!token) {
      return post('/compat/claim', { client: hex(16) }, function (status, data) {
        if (run !== runs) return;
        if (status === 200) {
          token = data.token;
          sessionStorage.setItem('carmode_token', token);
          return poll(run);
        }
        show(data.error || '接入失败，请稍后重试', null);
        later(function () { poll(run); }, 10000);
      });
    }
    var displayed = Date.now() - loadedAt < 2000;
    post(started ? '/compat/state' : '/compat/start', {
      view: view, epoch: state.epoch || 0, visible: !document.hidden, displayed: displayed, holding: pressed
    }, function (status, data) {
      if (run !== runs) return;
      // A token kept from before this page load may have lapsed; it is replaced once silently.
      if (status === 403 && kept) { kept = false; forget(); return poll(run); }
      kept = false;
      if (status === 403) { forget(); return end(data.error); }
      if (status === 200) { state = data; started = true; }
      if (data.imageOpen) tick = data.tick;
      show(status !== 200 ? data.error || '手机暂时无法响应'
        : data.imageOpen && displayed ? '' : data.imageError || data.message,
        status === 200 && !data.requested ? '开始投屏' : null);
      if (status === 200 && data.requested && !data.imageOpen && data.phase === 'ready' && data.sourceFresh) return open(run);
      later(function () { poll(run); }, 1000);
    });
  }

  function open(run) {
    var epoch = state.epoch;
    var edge = Math.max(960, Math.min(1600, Math.round(Math.max(screen.width, screen.height) * (window.devicePixelRatio || 1))));
    post('/compat/open', { view: view, epoch: epoch, edge: edge }, function (status, data) {
      if (run !== runs) return;
      if (status === 200) next(run, ++frameLoops, epoch);
      else if (data.error) show(data.error, null);
      later(function () { poll(run); }, 1000);
    });
  }

  // Each loaded image replaces the shown one, so the picture never blanks between frames.
  function next(run, loop, epoch) {
    if (run !== runs || loop !== frameLoops) return;
    var image = new Image();
    image.onload = function () {
      if (frame) box.replaceChild(image, frame); else box.appendChild(image);
      frame = image;
      loadedAt = Date.now();
      later(function () { next(run, loop, epoch); }, 80);
    };
    image.onerror = function () { later(function () { next(run, loop, epoch); }, 250); };
    image.src = '/compat/frame?epoch=' + epoch + '&n=' + (++frameNumber);
  }

  // Positions are fractions of the picture itself, without the bars object-fit adds around it.
  function touch(action, event) {
    var rect = frame.getBoundingClientRect(), w = frame.naturalWidth, h = frame.naturalHeight;
    var scale = Math.min(rect.width / w, rect.height / h);
    var x = (event.clientX - rect.left - (rect.width - w * scale) / 2) / (w * scale);
    var y = (event.clientY - rect.top - (rect.height - h * scale) / 2) / (h * scale);
    if (action === 'down' && (x < 0 || x > 1 || y < 0 || y > 1)) return false;
    queue.push({ view: view, epoch: state.epoch, seq: ++touchSeq, action: action, x: clamp(x), y: clamp(y) });
    flush();
    return true;
  }

  // One touch request at a time keeps them in order; a move still waiting is dropped when a newer
  // event follows it.
  function flush() {
    if (sending || !queue.length) return;
    while (queue.length > 1 && queue[0].action === 'move') queue.shift();
    var item = queue.shift();
    item.tick = tick;
    sending = true;
    post('/compat/touch', item, function () { sending = false; flush(); });
  }

  box.addEventListener('pointerdown', function (event) {
    if (!frame || tick < 0 || pressed) return;
    pressed = touch('down', event);
    if (pressed) box.setPointerCapture(event.pointerId);
  });
  box.addEventListener('pointermove', function (event) {
    if (!pressed || Date.now() - moveAt < 30) return;
    moveAt = Date.now();
    touch('move', event);
  });
  box.addEventListener('pointerup', function (event) { if (pressed) { pressed = false; touch('up', event); } });
  box.addEventListener('pointercancel', function (event) { if (pressed) { pressed = false; touch('cancel', event); } });

  // Each switch to the browser starts a new audio run with a larger token; the phone keeps the
  // sound until the page confirms a batch as played.
  function sound(next) {
    output = next;
    audioRun = Date.now();
    played = 0;
    scheduled = [];
    if (next === 'phone') {
      if (token) post('/compat/audio', { view: view, epoch: state.epoch, audioRun: audioRun, active: false });
      return;
    }
    var Context = window.AudioContext || window.webkitAudioContext;
    if (!context) context = new Context();
    if (context.resume) context.resume();
    pull(audioRun);
  }

  function pull(run) {
    if (run !== audioRun || output !== 'browser') return;
    while (scheduled.length && scheduled[0][1] <= context.currentTime) played = scheduled.shift()[0];
    post('/compat/audio', {
      view: view, epoch: state.epoch, audioRun: run, active: true, buffered: true, played: played
    }, function (status, data, buffer) {
      if (run !== audioRun) return;
      // 409 ends this run (picture not shown, page hidden, source changed); a new one follows.
      if (status === 409) return later(function () { if (run === audioRun) sound('browser'); }, 1000);
      var wait = status === 204 ? 100 : 1000;
      if (status === 200 && buffer.byteLength > 4) {
        schedule(buffer);
        wait = Math.max(0, (playAt - context.currentTime - 0.3) * 1000);
      }
      later(function () { pull(run); }, wait);
    }, true);
  }

  // A batch is a little-endian u32 sequence number and 16-bit little-endian stereo at 48 kHz.
  function schedule(buffer) {
    var samples = new Int16Array(buffer, 4), frames = samples.length / 2;
    var audio = context.createBuffer(2, frames, 48000);
    var left = audio.getChannelData(0), right = audio.getChannelData(1);
    for (var i = 0; i < frames; i++) {
      left[i] = samples[2 * i] / 32768;
      right[i] = samples[2 * i + 1] / 32768;
    }
    var source = context.createBufferSource();
    source.buffer = audio;
    source.connect(context.destination);
    playAt = Math.max(playAt, context.currentTime + 0.05);
    source.start(playAt);
    scheduled.push([new DataView(buffer).getUint32(0, true), playAt]);
    playAt += frames / 48000;
  }

  startButton.addEventListener('click', function () {
    if (ended) { ended = false; started = false; return poll(++runs); }
    post('/compat/start', {}, function (status, data) { if (status === 200) show(data.message, null); });
  });

  window.projection = {
    output: function () { return output; },
    soundStatus: function () {
      return output === 'phone' ? '声音在手机播放'
        : state.compatAudioOwns ? '声音已交给车机浏览器' : '正在切换到车机浏览器';
    },
    sound: sound,
    disconnect: function () {
      end('已断开投屏');
      post('/compat/disconnect', {}, function () { forget(); });
    }
  };
  post('/compat/page-status', { stage: 'script_ready' });
  poll(++runs);
})();
