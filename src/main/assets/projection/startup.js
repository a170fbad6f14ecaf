/*
 * First script of the main page, kept to old syntax so that any browser runs it. It checks for
 * what projection.js needs (WebRTC, fetch, Promise) and loads it; a browser without them, or a
 * projection.js that fails to load or run (it defines window.projection when it runs), reports its
 * stage to /page-status and is sent to the JPEG/PCM page at /compat.
 */
(function () {
  function compat(stage) {
    var request = new XMLHttpRequest();
    request.open('POST', '/page-status');
    request.setRequestHeader('Content-Type', 'application/json');
    request.onloadend = function () { location.replace('/compat'); };
    request.send(JSON.stringify({ stage: stage }));
  }
  if (!window.RTCPeerConnection || !window.MediaStream || !window.fetch || !window.Promise) {
    compat('browser_unsupported');
    return;
  }
  var script = document.createElement('script');
  script.src = '/projection.js';
  script.onload = function () { if (!window.projection) compat('script_failed'); };
  script.onerror = function () { compat('script_failed'); };
  document.body.appendChild(script);
})();
