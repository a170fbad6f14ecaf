/*
 * The menu of both pages, in old syntax so the compatibility page can use it too. It adds a menu
 * button and a panel that offer what the phone's routes offer a browser: who plays the sound
 * (this browser or the phone), the compatibility page (main page only) and disconnecting. It
 * acts only through window.projection, which projection.js or compat.js defines, and refreshes its
 * sound status every second while open.
 */
(function () {
  var button = document.createElement('button');
  button.id = 'menu-button';
  button.type = 'button';
  button.textContent = '☰';
  button.setAttribute('aria-label', '菜单');
  var panel = document.createElement('div');
  panel.id = 'menu';
  panel.hidden = true;
  panel.innerHTML = '<p id="menu-sound"></p>'
    + '<button type="button" data-sound="browser">开启声音</button>'
    + '<button type="button" data-sound="phone">声音：手机</button>'
    + '<button type="button" id="menu-compat">兼容模式</button>'
    + '<button type="button" id="menu-disconnect">断开投屏</button>';
  document.body.appendChild(panel);
  document.body.appendChild(button);
  var status = document.getElementById('menu-sound');
  var choices = panel.querySelectorAll('[data-sound]');

  function render() {
    var page = window.projection;
    if (panel.hidden || !page) return;
    status.textContent = page.soundStatus();
    for (var i = 0; i < choices.length; i++) {
      choices[i].className = choices[i].getAttribute('data-sound') === page.output() ? 'chosen' : '';
    }
    document.getElementById('menu-compat').hidden = !page.compat;
  }

  button.addEventListener('click', function () { panel.hidden = !panel.hidden; render(); });
  panel.addEventListener('click', function (event) {
    var page = window.projection, target = event.target;
    if (!page || target.tagName !== 'BUTTON') return;
    if (target.getAttribute('data-sound')) page.sound(target.getAttribute('data-sound'));
    if (target.id === 'menu-compat') page.compat();
    if (target.id === 'menu-disconnect') { panel.hidden = true; page.disconnect(); }
    render();
  });
  setInterval(render, 1000);
})();
