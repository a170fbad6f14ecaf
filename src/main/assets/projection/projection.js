/*
 * Main page logic, loaded by startup.js. loop() claims access (/access/claim; the token is kept in
 * sessionStorage for reloads and for the compat page), starts (/start) and polls /state, shows the
 * start button when the phone has ended the projection, and once the phone has a picture asks
 * /offer for the phone's WebRTC offer, answers it after ICE gathering (/answer) and plays video
 * and sound. Over the "control" channel the phone sends state messages whose tick every page
 * message echoes: a heartbeat each second, touch from pointer events on the video, the sound owner
 * chosen in the menu, and recover-video while no picture shows. A closed peer is released
 * (/release) and the loop offers again; a 503 on /offer, a rejected H.264 format or three peers in
 * a row without a picture move to /compat. window.projection is what menu.js calls.
 */
'use strict';
(() => {
  const video = document.getElementById('screen');
  const message = document.getElementById('message');
  const startButton = document.getElementById('start');
  let token = sessionStorage.getItem('carmode_token') || '';
  let state = {}, pc = null, control = null, peerId = '', tick = -1, runs = 0, ended = false;
  let failures = 0, output = 'browser', soundSeq = 0, touchSeq = 0, pressed = false;
  let lastTime = -1, shownAt = 0, offeredAt = 0, connectedAt = 0, recoverAt = 0, moveAt = 0;

  const sleep = ms => new Promise(resolve => setTimeout(resolve, ms));
  const hex = bytes => Array.from(crypto.getRandomValues(new Uint8Array(bytes)),
    b => b.toString(16).padStart(2, '0')).join('');
  const clamp = value => Math.min(1, Math.max(0, value));

  async function post(path, body, keepalive) {
    const headers = { 'Content-Type': 'application/json' };
    if (token) headers.Authorization = 'Bearer ' + token;
    try {
      const response = await fetch(path, { method: 'POST', headers, body: JSON.stringify(body || {}), keepalive: !!keepalive });
      const data = await response.json().catch(() => ({}));
      data.status = response.status;
      return data;
    } catch (error) {
      return { status: 0, error: '无法连接手机，请检查网络' };
    }
  }

  // An empty text means the picture is showing and the notice is hidden.
  function show(text, button) {
    message.textContent = text;
    startButton.textContent = button || '';
    startButton.hidden = !button;
    document.body.classList.toggle('playing', !text);
  }

  function forget() {
    token = '';
    sessionStorage.removeItem('carmode_token');
  }

  function end(text) {
    runs++;
    ended = true;
    show(text || '本次接入已结束', '重新接入');
  }

  function fallback() {
    runs++;
    post('/page-status', { stage: 'compat_fallback' }).then(() => location.replace('/compat'));
  }

  async function loop(run) {
    ended = false;
    let kept = !!token, started = false;
    while (run === runs) {
      if (!token) {
        const reply = await post('/access/claim', { client: hex(16) });
        if (reply.status === 200) {
          token = reply.token;
          sessionStorage.setItem('carmode_token', token);
        } else {
          show(reply.error || '接入失败，请稍后重试', null);
          await sleep(10000);
          continue;
        }
      }
      if (peerId) { await sleep(1000); continue; }
      const reply = await post(started ? '/state' : '/start');
      if (run !== runs) return;
      // A token kept from before this page load may have lapsed; it is replaced once silently.
      if (reply.status === 403 && kept) { kept = false; forget(); continue; }
      kept = false;
      if (reply.status === 403) return end(reply.error);
      if (reply.status === 200) { state = reply; started = true; }
      show(reply.status === 200 ? state.message : reply.error || '手机暂时无法响应',
        reply.status === 200 && !state.requested ? '开始投屏' : null);
      if (reply.status === 200 && state.phase === 'ready') await connect();
      else await sleep(1000);
    }
  }

  const gathered = peer => new Promise((resolve, reject) => {
    if (peer.iceGatheringState === 'complete') return resolve();
    peer.addEventListener('icegatheringstatechange', () => {
      if (peer.iceGatheringState === 'complete') resolve();
    });
    setTimeout(reject, 10000);
  });

  async function connect() {
    const offer = await post('/offer');
    if (offer.status === 503) return fallback();
    if (offer.status !== 200) {
      if (offer.error) show(offer.error, null);
      return sleep(1000);
    }
    const id = peerId = offer.peer;
    offeredAt = Date.now();
    const stream = new MediaStream();
    const peer = pc = new RTCPeerConnection({ iceServers: [] });
    video.srcObject = stream;
    peer.ontrack = event => {
      stream.addTrack(event.track);
      if (event.track.kind === 'video') play();
    };
    peer.ondatachannel = event => { if (event.channel.label === 'control') open(event.channel, id); };
    peer.onconnectionstatechange = () => {
      if (peer.connectionState === 'connected') connectedAt = Date.now();
      if (peer.connectionState === 'failed') release(id, 'ice_connection_failed');
    };
    let step = 'sdp_remote_failed';
    try {
      await peer.setRemoteDescription({ type: 'offer', sdp: offer.sdp });
      step = 'sdp_answer_failed';
      const answer = await peer.createAnswer();
      step = 'sdp_local_failed';
      await peer.setLocalDescription(answer);
      step = 'ice_gather_failed';
      await gathered(peer);
    } catch (error) {
      return release(id, step);
    }
    const sdp = peer.localDescription.sdp;
    if (/^m=video 0 /m.test(sdp)) return release(id, 'video_format_rejected');
    const reply = await post('/answer', { peer: id, sdp });
    if (reply.status !== 200) release(id, 'answer_http_failed');
  }

  function release(id, event) {
    if (id !== peerId) return;
    peerId = '';
    control = null;
    tick = -1;
    post('/release', event ? { peer: id, event } : { peer: id }, true);
    if (pc) pc.close();
    pc = null;
    if (event === 'video_format_rejected' || ++failures >= 3) fallback();
  }

  function open(channel, id) {
    channel.onmessage = event => {
      const data = JSON.parse(event.data);
      if (data.type !== 'state' || id !== peerId) return;
      const first = tick < 0;
      state = data;
      tick = data.tick;
      soundSeq = Math.max(soundSeq, data.soundSeq);
      control = channel;
      // The phone selects browser sound for each new peer; a phone choice made earlier is resent.
      if (first && output === 'phone') sound('phone');
    };
    channel.onclose = () => release(id);
  }

  function send(data) {
    if (!control || control.readyState !== 'open' || tick < 0) return;
    data.tick = tick;
    control.send(JSON.stringify(data));
  }

  const report = event => { if (peerId) post('/media-status', { peer: peerId, event }); };

  function play() {
    video.muted = output !== 'browser';
    video.play().catch(() => {
      if (video.muted) return report('video_play_failed');
      report('audio_autoplay_blocked');
      video.muted = true;
      video.play().catch(() => report('video_play_failed'));
    });
  }

  function sound(next) {
    output = next;
    play();
    send({ type: 'sound', seq: ++soundSeq, output: next, epoch: state.epoch });
  }

  setInterval(() => {
    if (video.currentTime !== lastTime) { lastTime = video.currentTime; shownAt = Date.now(); }
    const decoded = video.videoWidth > 0 && Date.now() - shownAt < 1500;
    if (decoded) failures = 0;
    const stream = video.srcObject;
    send({
      type: 'heartbeat', visible: document.visibilityState === 'visible', decoded,
      videoReceived: video.videoWidth > 0,
      audio: !!stream && stream.getAudioTracks().length > 0 && !video.paused && output === 'browser',
      audioMuted: video.muted
    });
    if (control && !decoded && state.sourceFresh && Date.now() - connectedAt > 3000
        && Date.now() - recoverAt > 5000) {
      recoverAt = Date.now();
      send({ type: 'recover-video', epoch: state.epoch });
    }
    if (peerId && tick < 0 && Date.now() - offeredAt > 20000) release(peerId, 'ice_connection_failed');
    if (control) show(decoded ? '' : state.message, null);
  }, 1000);

  // Positions are fractions of the picture itself, without the bars object-fit adds around it.
  function touch(action, event) {
    const box = video.getBoundingClientRect();
    const scale = Math.min(box.width / video.videoWidth, box.height / video.videoHeight);
    const x = (event.clientX - box.left - (box.width - video.videoWidth * scale) / 2) / (video.videoWidth * scale);
    const y = (event.clientY - box.top - (box.height - video.videoHeight * scale) / 2) / (video.videoHeight * scale);
    if (action === 'down' && (x < 0 || x > 1 || y < 0 || y > 1)) return false;
    send({ type: 'touch', epoch: state.epoch, seq: ++touchSeq, action, x: clamp(x), y: clamp(y) });
    return true;
  }

  video.addEventListener('pointerdown', event => {
    if (output === 'browser' && video.muted) play();
    if (!control || !video.videoWidth || pressed) return;
    pressed = touch('down', event);
    if (pressed) video.setPointerCapture(event.pointerId);
  });
  video.addEventListener('pointermove', event => {
    if (!pressed || Date.now() - moveAt < 30) return;
    moveAt = Date.now();
    touch('move', event);
  });
  for (const type of ['pointerup', 'pointercancel']) {
    video.addEventListener(type, event => {
      if (!pressed) return;
      pressed = false;
      touch(type === 'pointerup' ? 'up' : 'cancel', event);
    });
  }

  startButton.addEventListener('click', () => {
    if (ended) return loop(++runs);
    post('/start').then(reply => { if (reply.status === 200) show(reply.message, null); });
  });
  addEventListener('pagehide', () => { if (peerId) post('/release', { peer: peerId }, true); });

  window.projection = {
    output: () => output,
    soundStatus: () => !state.browserSound ? '声音在手机播放'
      : state.audioOwns ? '声音已交给车机浏览器' : state.audioGuide || '正在切换到车机浏览器',
    sound,
    compat: fallback,
    async disconnect() {
      runs++;
      peerId = '';
      control = null;
      if (pc) pc.close();
      pc = null;
      await post('/disconnect');
      forget();
      end('已断开投屏');
    }
  };
  post('/page-status', { stage: 'script_ready' });
  loop(++runs);
})();
