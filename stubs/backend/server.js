// Stand-in for the SDK's REST + Socket.IO backend. All state lives in memory and
// is lost on exit. For the SDK's tests and the example app only — not a real server.
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const HOST = '127.0.0.1';
const PORT = Number(process.env.MBP_BACKEND_PORT) || 48080;

const users = new Map(), sockets = new Map();   // userId -> {userId, name, avatar} | Set<Socket>
const calls = new Map(), streams = new Map();   // callId -> call session | streamId -> stream
const codes = new Map(), devices = new Map();   // code -> {userId, expiresAt, used} | deviceId -> device
const logs = [], usedRefresh = new Set();
let shareUidSeq = 0;

// ---------- identity ----------
const now = () => Date.now();
const b64u = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
const rtcToken = () => crypto.randomBytes(16).toString('hex');
const blank = (s) => typeof s !== 'string' || !s.trim();

function mint(user, ttlSeconds, typ) {
  const payload = { userId: user.userId, name: user.name, exp: Math.floor(now() / 1000) + ttlSeconds, typ };
  return `${b64u({ alg: 'none', typ: 'JWT' })}.${b64u(payload)}.${crypto.randomBytes(16).toString('base64url')}`;
}

function decode(token) {
  const parts = typeof token === 'string' ? token.split('.') : [];
  if (parts.length !== 3) return null;
  try {
    const p = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8'));
    return p && typeof p === 'object' && !Array.isArray(p) ? p : null;
  } catch { return null; }
}

// Returns the token's user (remembering it) or null when malformed/expired.
function identify(token) {
  const p = decode(token);
  if (!p || (p.exp != null && Number(p.exp) <= now() / 1000)) return null;
  const raw = [p.userId, p.sub, p.id, p._id].find((v) => v != null && String(v).trim() !== '');
  if (raw == null) return null;
  const userId = String(raw);
  const prev = users.get(userId) || {};
  const user = { userId, name: p.name || prev.name || userId, avatar: p.avatar || prev.avatar || '' };
  users.set(userId, user);
  return user;
}

const userOf = (id) => users.get(id) || { userId: id, name: id, avatar: '' };
const brief = (id) => { const u = userOf(id); return { userId: u.userId, fullName: u.name, image: u.avatar }; };

// ---------- REST ----------
function send(res, status, body) {
  const s = JSON.stringify(body);
  res.writeHead(status, { 'content-type': 'application/json', 'content-length': Buffer.byteLength(s) });
  res.end(s);
}
const ok = (res, data) => send(res, 200, { data });
const fail = (res, status, error) => send(res, status, { error });

function readBody(req) {
  return new Promise((resolve) => {
    let b = '';
    req.on('data', (c) => { b += c; });
    req.on('end', () => { try { resolve(b.trim() ? JSON.parse(b) : {}); } catch { resolve(undefined); } });
  });
}

const TERMINAL = new Set(['ended', 'missed', 'rejected']);
const IN_CALL = new Set(['ringing', 'active']);
const PRESENT = new Set(['pending', 'ringing', 'active']);

const bearer = (req) => { const m = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || ''); return m && identify(m[1]); };
const callParam = (m) => calls.get(decodeURIComponent(m[1]));
const str = (body, k) => (typeof body[k] === 'string' ? body[k] : '');

// [method, path, needs bearer, handler(ctx) -> data, or a response already sent]
const routes = [
  ['GET', /^\/api\/v1\/calls\/active$/, true, ({ u }) => [...calls.values()]
    .filter((c) => !TERMINAL.has(c.state) && c.participants.some((p) => p.userId === u.userId && p.state !== 'left' && p.state !== 'rejected'))
    .sort((a, b) => b.createdAt - a.createdAt)[0] || null],
  ['GET', /^\/api\/v1\/calls\/([^/]+)\/candidates$/, true, ({ u, m, q, res }) => {
    // The id is a call's, or a stream's (whose add-members panel lists people who aren't members yet).
    const call = callParam(m), st = streams.get(decodeURIComponent(m[1]));
    if (!call && !st) return fail(res, 404, 'not found');
    const page = Math.max(1, parseInt(q.get('page'), 10) || 1);
    const limit = Math.min(100, Math.max(1, parseInt(q.get('limit'), 10) || 20));
    const inIt = new Set(call ? call.participants.filter((p) => PRESENT.has(p.state)).map((p) => p.userId)
      : [st.hostId, ...st.cohostIds, ...st.members]);
    return [...users.values()].filter((x) => x.userId !== u.userId && !inIt.has(x.userId))
      .sort((a, b) => (a.userId < b.userId ? -1 : a.userId > b.userId ? 1 : 0))
      .slice((page - 1) * limit, page * limit).map((x) => ({ userId: x.userId, name: x.name, avatar: x.avatar, tag: '' }));
  }],
  ['GET', /^\/api\/v1\/calls\/([^/]+)$/, true, ({ u, m, res }) => {
    const call = callParam(m);
    return call && call.participants.some((p) => p.userId === u.userId) ? call : fail(res, 404, 'not found');
  }],
  ['POST', /^\/api\/v1\/logs$/, false, ({ body, res }) => {
    if (!Array.isArray(body)) return fail(res, 400, 'expected a JSON array');
    for (const e of body) {
      const ev = e && typeof e === 'object' ? e : { message: String(e) };
      console.log(`log ${String(ev.level || 'info').toUpperCase()} [${ev.tag || ''}] ${ev.message ?? ''}`);
      logs.push(ev);
    }
    if (logs.length > 2000) logs.splice(0, logs.length - 2000);
    return { accepted: body.length };
  }],
  ['GET', /^\/api\/v1\/logs$/, false, () => logs],
  // For tests: forget every call, stream and user met, so each test starts with nobody in a call.
  ['POST', /^\/api\/v1\/reset$/, false, () => { calls.clear(); streams.clear(); users.clear(); return { reset: true }; }],
  ['POST', /^\/api\/v1\/devices\/codes$/, true, ({ u }) => {
    let code;
    do code = String(crypto.randomInt(0, 1e6)).padStart(6, '0'); while (codes.has(code) && !codes.get(code).used);
    codes.set(code, { userId: u.userId, expiresAt: now() + 10 * 60 * 1000, used: false });
    return { code };
  }],
  ['POST', /^\/api\/v1\/devices\/bind$/, false, ({ body, res }) => {
    const c = codes.get(str(body, 'code')), deviceId = str(body, 'deviceId');
    if (blank(deviceId) || !c || c.used || c.expiresAt <= now()) return fail(res, 400, 'invalid code');
    c.used = true;
    const dev = { deviceId, userId: c.userId, secret: crypto.randomBytes(16).toString('hex'), revoked: false };
    devices.set(deviceId, dev);
    return { deviceId, secret: dev.secret };
  }],
  ['POST', /^\/api\/v1\/devices\/(token|revoke)$/, false, ({ body, m, res }) => {
    const dev = devices.get(str(body, 'deviceId'));
    if (!dev || dev.revoked || blank(str(body, 'secret')) || dev.secret !== str(body, 'secret')) return fail(res, 401, 'unauthorized');
    if (m[1] === 'revoke') { dev.revoked = true; return { revoked: true }; }
    const token = mint(userOf(dev.userId), 3600, 'rtc');
    return { token, expiresAt: decode(token).exp * 1000 };
  }],
  ['POST', /^\/api\/v1\/auth\/refresh$/, false, ({ body, res }) => {
    const rt = str(body, 'refreshToken'), p = decode(rt);
    const user = p && p.typ === 'refresh' && !usedRefresh.has(rt) ? identify(rt) : null;
    if (!user) return fail(res, 401, 'unauthorized');
    usedRefresh.add(rt);
    return { token: mint(user, 3600, 'access'), refreshToken: mint(user, 30 * 24 * 3600, 'refresh') };
  }],
];

async function handle(req, res) {
  const url = new URL(req.url, `http://${HOST}`);
  const path = url.pathname.replace(/\/+$/, '');
  for (const [method, re, auth, fn] of routes) {
    const m = req.method === method && re.exec(path);
    if (!m) continue;
    const body = method === 'POST' ? await readBody(req) : {};
    if (body === undefined) return fail(res, 400, 'invalid json');
    const u = auth && bearer(req);
    if (auth && !u) return fail(res, 401, 'unauthorized');
    const data = fn({ u, m, q: url.searchParams, body, res });
    if (!res.headersSent) ok(res, data);
    return;
  }
  fail(res, 404, 'not found');
}

const server = http.createServer((req, res) => {
  handle(req, res).catch((e) => { console.error(e); if (!res.headersSent) fail(res, 500, 'internal error'); });
});

// ---------- Socket.IO plumbing ----------
const io = new Server(server, { transports: ['websocket', 'polling'] });
const toUser = (userId, event, payload) => { for (const s of sockets.get(userId) || []) s.emit(event, payload); };
class AckError extends Error {}
const err = (message) => { throw new AckError(message); };
const handlers = {};

io.use((socket, next) => {
  const user = identify(socket.handshake.auth && socket.handshake.auth.token);
  if (!user) return next(new Error('unauthorized'));
  socket.data.user = user;
  next();
});

io.on('connection', (socket) => {
  const { user } = socket.data;
  if (!sockets.has(user.userId)) sockets.set(user.userId, new Set());
  sockets.get(user.userId).add(socket);
  socket.on('disconnect', () => {
    const set = sockets.get(user.userId);
    if (set) { set.delete(socket); if (!set.size) sockets.delete(user.userId); }
  });
  for (const [event, fn] of Object.entries(handlers)) {
    socket.on(event, (payload, ack) => {
      if (typeof payload === 'function') { ack = payload; payload = {}; }
      const reply = typeof ack === 'function' ? ack : () => {};
      const p = payload && typeof payload === 'object' ? payload : {};
      try {
        reply({ status: 'success', ...(fn(p, user, socket) || {}) });
      } catch (e) {
        if (!(e instanceof AckError)) console.error(`${event} failed:`, e);
        reply({ status: 'error', message: e instanceof AckError ? e.message : 'internal error' });
      }
    });
  }
});

// ---------- calls ----------
const inCall = (call, userId) => call.participants.some((p) => p.userId === userId && IN_CALL.has(p.state));
const busyElsewhere = (userId, callId) =>
  [...calls.values()].some((c) => c.callId !== callId && !TERMINAL.has(c.state) && inCall(c, userId));
const part = (call, userId) => call.participants.find((p) => p.userId === userId);
function toParticipants(call, event, payload, { states = PRESENT, except = null, also = [] } = {}) {
  const ids = new Set(call.participants.filter((p) => states.has(p.state)).map((p) => p.userId));
  for (const id of also) ids.add(id);
  if (except) ids.delete(except);
  for (const id of ids) toUser(id, event, payload);
}
function addParticipant(call, userId, role, state) {
  let p = part(call, userId);
  if (!p) {
    const { fullName, image } = brief(userId);
    p = { userId, fullName, image, role, uid: 1000 + call.participants.length };
    call.participants.push(p);
  }
  Object.assign(p, { state, muted: false, video: call.type === 'video', joinedAt: state === 'active' ? now() : null, handRaised: false });
  return p;
}
const incoming = (call) => ({
  callId: call.callId, topic: (call.scope === 'person' ? 'person:' : 'knock:') + call.callId, initiatorId: call.createdBy,
  state: 'ringing', type: call.type, scope: call.scope, createdAt: call.createdAt, participants: call.participants,
});
const joinAck = (call, userId) =>
  ({ token: rtcToken(), uid: part(call, userId).uid, channel: call.channel, callId: call.callId, session: call });

// Looks up a call for an event; errors for unknown, non-participant or ended calls.
function getCall(p, user, { outsiders = false } = {}) {
  const call = calls.get(p.callId);
  if (!call) err('not found');
  const me = part(call, user.userId);
  if (!me && !(outsiders && call.scope !== 'person')) err('forbidden');
  if (TERMINAL.has(call.state)) err('call ended');
  return { call, me };
}

// Terminal transition; `also` adds users no longer present (e.g. the actor) so all their devices hear it.
function endCall(call, reason, state, also) {
  call.state = state;
  call.endedAt = now();
  toParticipants(call, 'call:ended', { callId: call.callId, reason }, { also });
}
function clearShare(call, userId) {
  if (call.sharerUserId !== userId) return;
  Object.assign(call, { sharerUserId: null, sharerUid: null });
  toParticipants(call, 'call:share:state', { callId: call.callId, sharerUserId: '', sharerUid: 0 });
}
handlers['call:initiate'] = (p, user) => {
  const targetId = p.targetId == null ? '' : String(p.targetId);
  if (blank(targetId)) err('targetId required');
  if (targetId === user.userId) err('cannot call yourself');
  if (busyElsewhere(targetId, null)) {
    toUser(user.userId, 'call:busy', { callId: null, message: 'busy' });
    err('busy');
  }
  const callId = crypto.randomUUID();
  const call = {
    callId, scope: ['group', 'community'].includes(p.scope) ? p.scope : 'person', type: p.type === 'video' ? 'video' : 'audio',
    contextId: '', channel: 'call_' + callId, state: 'ringing', createdBy: user.userId, createdAt: now(),
    startedAt: null, endedAt: null, participants: [], sharerUserId: null, sharerUid: null, messages: [],
  };
  addParticipant(call, user.userId, 'owner', 'active');
  addParticipant(call, targetId, 'participant', 'ringing');
  calls.set(callId, call);
  toUser(targetId, 'call:incoming', incoming(call));
  return joinAck(call, user.userId);
};
handlers['call:accept'] = (p, user) => {
  const { call, me } = getCall(p, user);
  if (me.state !== 'ringing') err('not ringing');
  Object.assign(me, { state: 'active', joinedAt: now() });
  call.state = 'active';
  call.startedAt = call.startedAt ?? now();
  toParticipants(call, 'call:accepted', { callId: call.callId, session: call }, { states: IN_CALL });
  toParticipants(call, 'call:session:state', { callId: call.callId, session: call }, { states: IN_CALL });
  return joinAck(call, user.userId);
};
handlers['call:join'] = (p, user) => {
  const { call, me } = getCall(p, user, { outsiders: true });
  const participant = addParticipant(call, user.userId, me ? me.role : 'participant', 'active');
  if (call.state !== 'active' && call.participants.filter((x) => x.state === 'active').length >= 2) {
    call.state = 'active';
    call.startedAt = call.startedAt ?? now();
  }
  toParticipants(call, 'call:participant:joined', { callId: call.callId, participant }, { except: user.userId });
  return joinAck(call, user.userId);
};
handlers['call:reject'] = (p, user) => {
  const { call, me } = getCall(p, user);
  if (me.state !== 'ringing') err('not ringing');
  me.state = 'rejected';
  if (call.scope === 'person') endCall(call, 'rejected', 'rejected', [user.userId]);
};
handlers['call:leave'] = (p, user) => {
  const { call, me } = getCall(p, user);
  me.state = 'left';
  clearShare(call, user.userId);
  toParticipants(call, 'call:participant:left', { callId: call.callId, userId: user.userId });
  const remaining = call.participants.filter((x) => IN_CALL.has(x.state)).length;
  if (call.scope === 'person' || remaining < 2) endCall(call, 'ended', 'ended', [user.userId]);
};
handlers['call:end'] = (p, user) => { endCall(getCall(p, user).call, 'ended', 'ended', [user.userId]); };
handlers['call:heartbeat'] = (p, user) => { getCall(p, user); };
handlers['call:session'] = (p, user, socket) => {
  const { call } = getCall(p, user);
  socket.emit('call:session:state', { callId: call.callId, session: call });
};
handlers['call:participant:add'] = (p, user) => {
  const { call } = getCall(p, user);
  const ids = Array.isArray(p.participantIds) ? p.participantIds : [];
  const results = ids.map((raw) => {
    const userId = raw == null ? '' : String(raw);
    if (blank(userId)) return { userId, status: 'invalid' };
    if (inCall(call, userId)) return { userId, status: 'already' };
    if (busyElsewhere(userId, call.callId)) return { userId, status: 'busy' };
    const participant = addParticipant(call, userId, 'participant', 'ringing');
    toUser(userId, 'call:incoming', incoming(call));
    toParticipants(call, 'call:participant:joined', { callId: call.callId, participant }, { states: new Set(['active']) });
    return { userId, status: 'invited' };
  });
  return { results };
};
handlers['call:participant:remove'] = (p, user) => {
  const { call, me } = getCall(p, user);
  if (me.role !== 'owner') err('forbidden');
  const target = part(call, String(p.targetId));
  if (!target || target.userId === user.userId) err('target not found');
  target.state = 'left';
  clearShare(call, target.userId);
  toParticipants(call, 'call:participant:removed', { callId: call.callId, targetId: target.userId }, { also: [target.userId] });
  toUser(target.userId, 'call:ended', { callId: call.callId, reason: 'removed' });
};
function setMedia(field, value) {
  return (p, user) => {
    const { call, me } = getCall(p, user);
    const targetId = p.targetId == null || p.targetId === '' ? user.userId : String(p.targetId);
    if (targetId !== user.userId && me.role !== 'owner') err('forbidden');
    const target = part(call, targetId);
    if (!target) err('target not found');
    target[field] = !!p[value];
    toParticipants(call, 'call:participant:updated', { callId: call.callId, userId: targetId, participant: target }, { also: [user.userId] });
  };
}
handlers['call:mute'] = setMedia('muted', 'muted');
handlers['call:video'] = setMedia('video', 'enabled');
handlers['call:share:start'] = (p, user) => {
  const { call } = getCall(p, user);
  if (call.sharerUserId && call.sharerUserId !== user.userId) err('someone else is sharing');
  if (!call.sharerUserId) Object.assign(call, { sharerUserId: user.userId, sharerUid: 5000 + ++shareUidSeq });
  toParticipants(call, 'call:share:state', { callId: call.callId, sharerUserId: user.userId, sharerUid: call.sharerUid });
  return { token: rtcToken(), uid: call.sharerUid, channel: call.channel };
};
handlers['call:share:stop'] = (p, user) => {
  const { call } = getCall(p, user);
  if (call.sharerUserId !== user.userId) err('not sharing');
  clearShare(call, user.userId);
};
handlers['call:hand'] = (p, user) => {
  const { call, me } = getCall(p, user);
  me.handRaised = !!p.raised;
  toParticipants(call, 'call:hand:state', { callId: call.callId, userId: user.userId, raised: me.handRaised });
};
handlers['call:message'] = (p, user) => {
  const { call } = getCall(p, user);
  if (blank(p.text)) err('text required');
  const message = { id: crypto.randomUUID(), userId: user.userId, name: user.name, text: p.text, at: now() };
  call.messages.push(message);
  if (call.messages.length > 200) call.messages.shift();
  toParticipants(call, 'call:message:new', { callId: call.callId, ...message });
  return { message };
};
handlers['call:reaction'] = (p, user) => {
  const { call } = getCall(p, user);
  if (blank(p.emoji)) err('emoji required');
  toParticipants(call, 'call:reaction:new', { callId: call.callId, userId: user.userId, emoji: p.emoji });
};

// ---------- streams ----------
const room = (s) => 'stream:' + s.streamId;
const roleOf = (s, id) => (s.hostId === id ? 'host' : s.cohostIds.includes(id) ? 'cohost' : 'viewer');
const isMod = (s, id) => roleOf(s, id) !== 'viewer';
const inStream = (s, id) => isMod(s, id) || s.viewers.has(id);
const uidFor = (s, id) => { if (!s.uids.has(id)) s.uids.set(id, 1000 + s.uids.size); return s.uids.get(id); };
function snapshotFor(s, userId) {
  const role = roleOf(s, userId);
  return {
    streamId: s.streamId, title: s.title, visibility: s.visibility, state: s.state, scheduledAt: s.scheduledAt,
    startedAt: s.startedAt, shareToken: role === 'viewer' ? null : s.shareToken, channel: s.channel,
    cdnPlaybackUrl: s.cdnPlaybackUrl, host: brief(s.hostId), cohosts: s.cohostIds.map(brief),
    viewerCount: s.viewers.size, recentViewers: recentViewers(s), yourRole: role, comments: s.comments,
  };
}
function recentViewers(s) {
  return [...s.viewers.keys()].slice(-10).reverse().map((id) => { const u = userOf(id); return { userId: id, name: u.name, avatar: u.avatar }; });
}
const streamAck = (s, userId) => ({
  token: rtcToken(), uid: uidFor(s, userId), channel: s.channel, streamId: s.streamId,
  cdnPlaybackUrl: s.cdnPlaybackUrl, session: snapshotFor(s, userId),
});
const stats = (s) => io.to(room(s)).emit('stream:stats', { streamId: s.streamId, viewerCount: s.viewers.size, recentViewers: recentViewers(s) });
const cohostState = (s) => io.to(room(s)).emit('stream:cohost:state', { streamId: s.streamId, cohosts: s.cohostIds.map(brief) });
const evict = (s, userId) => { for (const sock of sockets.get(userId) || []) sock.leave(room(s)); };
function getStream(p, { ended = false, mod = false, host = false, user } = {}) {
  const s = streams.get(p.streamId);
  if (!s) err('not found');
  if (s.state === 'ended' && !ended) err('stream ended');
  if ((host && s.hostId !== user.userId) || (mod && !isMod(s, user.userId))) err('forbidden');
  return s;
}
const idList = (v) => (Array.isArray(v) ? v.filter((x) => x != null && String(x).trim()).map(String) : []);
const targetOf = (p) => (p.targetId == null ? '' : String(p.targetId));
handlers['stream:start'] = (p, user, socket) => {
  const streamId = crypto.randomUUID();
  const at = p.scheduledAt == null ? null : typeof p.scheduledAt === 'number' ? p.scheduledAt : Date.parse(p.scheduledAt);
  const scheduledAt = Number.isFinite(at) ? at : null;
  const live = !(scheduledAt > now());
  const s = {
    streamId, title: typeof p.title === 'string' ? p.title : null, visibility: p.visibility === 'private' ? 'private' : 'public',
    state: live ? 'live' : 'scheduled', scheduledAt, startedAt: live ? now() : null,
    shareToken: crypto.randomBytes(8).toString('hex'), channel: 'stream_' + streamId,
    cdnPlaybackUrl: `http://${HOST}:${PORT}/streams/${streamId}/playback.m3u8`, hostId: user.userId, cohostIds: [],
    members: new Set([...idList(p.memberIds), user.userId]), viewers: new Map(), muted: new Set(), banned: new Set(),
    comments: [], uids: new Map(),
  };
  streams.set(streamId, s);
  socket.join(room(s));
  return streamAck(s, user.userId);
};
handlers['stream:golive'] = (p, user, socket) => {
  const s = getStream(p, { host: true, user });
  if (s.state !== 'live') Object.assign(s, { state: 'live', startedAt: now() });
  socket.join(room(s));
  for (const id of io.sockets.adapter.rooms.get(room(s)) || []) {
    const sock = io.sockets.sockets.get(id);
    if (sock) sock.emit('stream:session:state', snapshotFor(s, sock.data.user.userId));
  }
  return streamAck(s, user.userId);
};
handlers['stream:join'] = (p, user, socket) => {
  const s = getStream(p, { user });
  if (s.banned.has(user.userId)) err('banned');
  if (s.visibility === 'private' && !s.members.has(user.userId) && !isMod(s, user.userId) && p.shareToken !== s.shareToken) err('forbidden');
  if (!isMod(s, user.userId)) { s.viewers.delete(user.userId); s.viewers.set(user.userId, now()); }
  socket.join(room(s));
  stats(s);
  return streamAck(s, user.userId);
};
handlers['stream:leave'] = (p, user, socket) => {
  const s = getStream(p, { ended: true, user });
  s.viewers.delete(user.userId);
  socket.leave(room(s));
  stats(s);
};
handlers['stream:end'] = (p, user) => {
  const s = getStream(p, { host: true, user });
  s.state = 'ended';
  io.to(room(s)).emit('stream:ended', { streamId: s.streamId, reason: 'ended' });
  io.in(room(s)).socketsLeave(room(s));
};
handlers['stream:session'] = (p, user, socket) => {
  socket.emit('stream:session:state', snapshotFor(getStream(p, { ended: true, user }), user.userId));
};
handlers['stream:heartbeat'] = (p, user) => { getStream(p, { user }); };
handlers['stream:member:add'] = (p, user) => {
  const s = getStream(p, { mod: true, user });
  for (const id of idList(p.memberIds)) s.members.add(id);
};
handlers['stream:member:remove'] = (p, user) => {
  const s = getStream(p, { mod: true, user });
  const targetId = targetOf(p);
  if (!targetId || targetId === s.hostId) err('forbidden');
  s.members.delete(targetId);
  s.viewers.delete(targetId);
  toUser(targetId, 'stream:kicked', { streamId: s.streamId, reason: 'removed' });
  evict(s, targetId);
  stats(s);
};
handlers['stream:cohost:promote'] = (p, user) => {
  const s = getStream(p, { host: true, user });
  const targetId = targetOf(p);
  if (!s.viewers.has(targetId) && !s.members.has(targetId)) err('target not in stream');
  if (targetId === s.hostId) err('forbidden');
  if (!s.cohostIds.includes(targetId)) s.cohostIds.push(targetId);
  s.viewers.delete(targetId);
  toUser(targetId, 'stream:cohost:promoted', { streamId: s.streamId, token: rtcToken(), uid: uidFor(s, targetId), channel: s.channel });
  cohostState(s);
  stats(s);
};
handlers['stream:mute'] = (p, user) => {
  const s = getStream(p, { mod: true, user });
  const targetId = targetOf(p);
  if (!targetId || targetId === s.hostId) err('forbidden');
  const muted = !!p.muted;
  if (muted) s.muted.add(targetId); else s.muted.delete(targetId);
  io.to(room(s)).emit('stream:member:muted', { streamId: s.streamId, targetId, muted });
};
handlers['stream:ban'] = (p, user) => {
  const s = getStream(p, { mod: true, user });
  const targetId = targetOf(p);
  if (!targetId || targetId === s.hostId) err('forbidden');
  s.banned.add(targetId);
  s.viewers.delete(targetId);
  s.members.delete(targetId);
  const wasCohost = s.cohostIds.includes(targetId);
  s.cohostIds = s.cohostIds.filter((id) => id !== targetId);
  toUser(targetId, 'stream:kicked', { streamId: s.streamId, reason: 'banned' });
  evict(s, targetId);
  if (wasCohost) cohostState(s);
  stats(s);
};
handlers['stream:comment'] = (p, user) => {
  const s = getStream(p, { user });
  if (!inStream(s, user.userId)) err('forbidden');
  if (s.muted.has(user.userId)) err('muted');
  if (blank(p.text)) err('text required');
  const comment = { id: crypto.randomUUID(), userId: user.userId, name: user.name, avatar: user.avatar, text: p.text, at: now() };
  s.comments.push(comment);
  if (s.comments.length > 200) s.comments.shift();
  io.to(room(s)).emit('stream:comment:new', { streamId: s.streamId, comment });
  return { comment };
};
handlers['stream:reaction'] = (p, user) => {
  const s = getStream(p, { user });
  if (!inStream(s, user.userId)) err('forbidden');
  if (blank(p.emoji)) err('emoji required');
  io.to(room(s)).emit('stream:reaction:new', { streamId: s.streamId, userId: user.userId, emoji: p.emoji });
};

// ---------- lifecycle ----------
server.listen(PORT, HOST, () => console.log(`backend listening on ${HOST}:${PORT}`));
for (const sig of ['SIGTERM', 'SIGINT']) {
  process.on(sig, () => {
    io.close(() => process.exit(0));
    server.closeAllConnections();
    setTimeout(() => process.exit(0), 2000).unref();
  });
}
