#!/usr/bin/env python3
# Stand-in for the WiFi controller module (the real device the app finds and controls over WiFi).
# Runs as root inside the network namespace made by netns.sh. UDP 9999: "xinyaconnect" ->
# "xinyareturn". TCP 8088: the frame protocol (CRC-16/MODBUS, low byte first), a full-state frame
# laid out by protocol.xml for every read, writes stored, set-time stored. Smart config: sniffs
# its link (AF_PACKET) for the app's 228.x.y.z:8888 datagrams, recovers SSID and password, then
# sends A0 B0 mac sum to the phone's UDP 8801. Live state: $MC_MODULE_RUN/state.properties;
# SIGHUP resets to state.json (+ override.json if present). Stdlib only.
import datetime, json, os, signal, socket, struct, sys, threading, time
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.environ.get('MC_MODULE_RUN', '/tmp/mcmodule')
IFACE = os.environ.get('MC_MODULE_IF', 'mcveth1')
LOCK = threading.RLock()
TABLE = [(0x0f, 0x0c, 0x08, 0x02), (0x0d, 0x08, 0x0A, 0x01), (0x01, 0x0A, 0x0D, 0x00),
         (0x03, 0x0F, 0x00, 0x06), (0x0B, 0x08, 0x0C, 0x07), (0x04, 0x03, 0x02, 0x0C),
         (0x06, 0x0B, 0x0D, 0x08), (0x02, 0x01, 0x0E, 0x07)]


def log(*a):
    print(time.strftime('%H:%M:%S'), *a, flush=True)


def crc16(b):  # CRC-16/MODBUS, returned low byte first as the app appends it
    c = 0xFFFF
    for x in b:
        c ^= x
        for _ in range(8):
            c = (c >> 1) ^ 0xA001 if c & 1 else c >> 1
    return bytes((c & 0xFF, c >> 8))


def crc8(b):  # Dallas/Maxim, reflected 0x8C, as CRC8.java
    c = 0
    for x in b:
        c ^= x
        for _ in range(8):
            c = (c >> 1) ^ 0x8C if c & 1 else c >> 1
    return c


def load_protocol():
    root = ET.parse(os.path.join(HERE, 'protocol.xml')).getroot()
    items = []
    for kind in ('Datas', 'Setups'):
        for el in list(root.find(kind)):
            t = lambda k: (el.findtext(k) or '').strip()
            items.append(dict(name=t('name'), addr=int(t('addr')), type=t('type'),
                              bit=int(t('bit') or 0), fcode=t('FCode')))
    return items


ITEMS = load_protocol()
WIDTH = {'word': 2, 'byte': 1, 'bit': 1}
END = max([23] + [i['addr'] - 1 + WIDTH.get(i['type'], 0) for i in ITEMS])
WORDS = {str(i['addr']) for i in ITEMS if i['type'] == 'word'}
state = {}


def reg(addr):
    return state['values'].get(str(addr), 0)


def item_value(i):  # decoded as CommunicationUtil.getDataValue does
    v = reg(i['addr'])
    if i['type'] == 'bit':
        return (v >> (i['bit'] - 1)) & 1
    if i['type'] == 'word':
        return v - 65536 if v >= 32768 else v
    return v & 0xFF


def store(i, value):
    a, v = str(i['addr']), value & 0xFFFF
    if i['type'] == 'word':
        state['values'][a] = v
    elif i['type'] == 'byte':
        state['values'][a] = v & 0xFF
    elif i['type'] == 'bit':
        m = 1 << (i['bit'] - 1)
        state['values'][a] = (reg(a) | m) if v else (reg(a) & ~m & 0xFF)


def clock():
    c = state.get('clock')
    base = datetime.datetime.strptime(c, '%y%m%d%H%M%S') if c else datetime.datetime(2000, 1, 1)
    return (base + datetime.timedelta(seconds=int(time.time() - state['clock_at']))).strftime('%y%m%d%H%M%S')


def frame():
    with LOCK:
        body = bytearray(END)
        body[0] = int(state['address'], 16)
        body[1] = 0x03
        body[2] = END + 2 - 19
        body[3:9] = bytes.fromhex(state['sid'])
        body[9] = int(str(state['type']), 16)  # written as decimal digits: 1 -> 0x01, 12 -> 0x12
        body[10:13] = bytes.fromhex(state['model'])
        body[17:23] = bytes.fromhex(clock())
        for a, v in state['values'].items():
            n = int(a) - 1
            body[n:n + 2 if a in WORDS else n + 1] = (v & 0xFFFF).to_bytes(2, 'big') if a in WORDS else bytes((v & 0xFF,))
        state['reads'] += 1
        save()
        return bytes(body) + crc16(body)


def esc(s, key=False):
    s = str(s).replace('\\', '\\\\').replace('\n', '\\n').replace('\r', '\\r').replace('\t', '\\t')
    if key:
        for ch in '=: #!':
            s = s.replace(ch, '\\' + ch)
    return '\\' + s if s[:1] == ' ' else s


def write_props(name, d):
    p = os.path.join(RUN, name)
    with open(p + '.tmp', 'w', encoding='utf-8') as f:
        f.writelines('%s=%s\n' % (esc(k, True), esc(v)) for k, v in d.items())
    os.replace(p + '.tmp', p)


def save():
    d = {k: state[k] for k in ('generation', 'sid', 'address', 'type', 'reads', 'writes')}
    d['clock'] = state.get('clock') or ''
    d['time'] = clock()
    d['lastWrite'] = state.get('lastWrite', '')
    for k in ('answer_discovery', 'answer_smartconfig'):
        d[k] = str(bool(state[k])).lower()
    for a, v in sorted(state['values'].items(), key=lambda x: int(x[0])):
        d['addr.' + a] = v
    for i in ITEMS:
        d[(i['fcode'] or 'data.' + i['name'])] = item_value(i)
    write_props('state.properties', d)


def reset(*_):
    with LOCK:
        gen = state.get('generation', 0) + 1
        state.clear()
        with open(os.path.join(HERE, 'state.json'), encoding='utf-8') as f:
            state.update(json.load(f))
        state.update(generation=gen, clock=None, clock_at=time.time(), reads=0, writes=0)
        ov = os.path.join(RUN, 'override.json')
        if os.path.exists(ov):
            with open(ov, encoding='utf-8') as f:
                for k, v in json.load(f).items():
                    i = [i for i in ITEMS if k in (i['fcode'], i['name'])]
                    if i:
                        store(i[0], int(v))
                    elif k.isdigit():
                        state['values'][k] = int(v)
                    else:
                        state[k] = v
            os.remove(ov)
        for n in ('smartconfig.properties',):
            if os.path.exists(os.path.join(RUN, n)):
                os.remove(os.path.join(RUN, n))
        SNIFF.clear()
        save()
    log('state reset, generation', gen)


def handle(cmd):
    fn = cmd[1]
    if fn == 0x03:
        return True
    with LOCK:
        if cmd[5] == 0x08:
            state['clock'], state['clock_at'] = cmd[6:12].hex(), time.time()
            log('set time', state['clock'])
        else:
            code, value = int.from_bytes(cmd[6:8], 'big'), int.from_bytes(cmd[8:10], 'big')
            i = [i for i in ITEMS if i['fcode'] and int(i['fcode'].replace('F', '')) == code]
            state['lastWrite'] = 'F%02d=%d' % (code, value)
            if i:
                store(i[0], value)
                state['writes'] += 1
            log('write', state['lastWrite'], 'stored' if i else 'unknown code')
        save()
    return False


def serve_client(conn, peer):
    log('tcp connect', peer)
    buf, last = b'', 0.0
    with conn:
        while True:
            try:
                data = conn.recv(4096)
            except OSError:
                break
            if not data:
                break
            buf += data
            while len(buf) >= 8:
                n = 8 if buf[1] == 0x03 else {0xF4: 12, 0x08: 14}.get(buf[5], 0) if buf[1] == 0x06 else 0
                if n == 0 or (len(buf) >= n and crc16(buf[:n - 2]) != buf[n - 2:n]):
                    log('bad command byte dropped', buf[:1].hex())
                    buf = buf[1:]
                    continue
                if len(buf) < n:
                    break
                cmd, buf = buf[:n], buf[n:]
                if handle(cmd):  # reads: one full-state frame, at least 100 ms after the last
                    time.sleep(max(0.0, last + 0.1 - time.monotonic()))
                    try:
                        conn.sendall(frame())
                    except OSError:
                        return
                    last = time.monotonic()
    log('tcp closed', peer)


def tcp_server(s):
    while True:
        c, peer = s.accept()
        threading.Thread(target=serve_client, args=(c, peer), daemon=True).start()


def discovery(s):
    while True:
        data, peer = s.recvfrom(1024)
        if data == b'xinyaconnect' and state.get('answer_discovery'):
            s.sendto(b'xinyareturn', peer)
            log('discovery answered', peer)


class Sniff:
    """Votes on (len, byte) per (type, position) from 228.A.B.C datagrams of length L; done when
    the decoded pair has stayed the same for a second of traffic."""
    def __init__(self):
        self.clear()

    def clear(self):
        self.votes, self.lens, self.last, self.cand, self.since, self.quiet = {}, {}, 0, None, 0, 0

    def feed(self, a, b, c, length, phone):
        now = time.time()
        if now < self.quiet:
            return
        if now - self.last > 10:
            self.clear()
        self.last = now
        for t0, t1, t2, t3 in TABLE:  # the row is unknown: keep every row whose CRC8 matches
            ln, idx, by, cr = a ^ t0, b ^ t1, c ^ t2, length ^ t3
            if idx < 0x80 and crc8((ln, idx, by)) == cr:
                kind = idx >> 6  # 1 = password, 0 = SSID
                self.lens.setdefault(kind, {}).setdefault(ln, 0)
                self.lens[kind][ln] += 1
                v = self.votes.setdefault((kind, idx & 0x3F), {})
                v[(ln, by)] = v.get((ln, by), 0) + 1
        pwd = self.text(1)
        cand = None if pwd is None else (self.text(0) or '', pwd)
        if cand != self.cand:
            self.cand, self.since = cand, now
        elif cand and now - self.since >= 1:
            self.clear()
            self.quiet = now + 3
            threading.Thread(target=answer, args=cand + (phone,), daemon=True).start()

    def text(self, kind):
        if not self.lens.get(kind):
            return None
        ln = max(self.lens[kind].items(), key=lambda x: x[1])[0]
        out = bytearray()
        for pos in range(ln):
            c = sorted(((n, k[1]) for k, n in self.votes.get((kind, pos), {}).items() if k[0] == ln), reverse=True)
            if not c or (len(c) > 1 and c[0][0] == c[1][0]):
                return None
            out.append(c[0][1])
        return '' if out == b'\x01' * 8 else out.decode('utf-8', 'replace')


def answer(ssid, pwd, phone):
    mac = bytes.fromhex(open('/sys/class/net/%s/address' % IFACE).read().strip().replace(':', ''))
    log('SMARTCONFIG ssid=%r password=%r phone=%s mac=%s' % (ssid, pwd, phone, mac.hex()))
    write_props('smartconfig.properties', dict(ssid=ssid, password=pwd, phone=phone, mac=mac.hex()))
    if not state.get('answer_smartconfig'):
        return
    gen = state.get('generation')
    msg = b'\xa0\xb0' + mac + bytes((sum(mac) % 256,))
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    for _ in range(3):
        if state.get('generation') != gen:  # a reset ends the answer given before it
            break
        s.sendto(msg, (phone, 8801))
        time.sleep(0.1)
    s.close()


SNIFF = Sniff()


def sniffer(s):
    while True:
        f, addr = s.recvfrom(2048)
        if addr[2] == socket.PACKET_OUTGOING or len(f) < 42 or f[12:14] != b'\x08\x00':
            continue
        ihl = (f[14] & 0x0F) * 4
        u = 14 + ihl
        if f[23] != 17 or f[30] != 228 or len(f) < u + 8 or f[u + 2:u + 4] != b'\x22\xb8':
            continue
        with LOCK:
            SNIFF.feed(f[31], f[32], f[33], int.from_bytes(f[u + 4:u + 6], 'big') - 8, socket.inet_ntoa(f[26:30]))


if __name__ == '__main__':
    os.makedirs(RUN, exist_ok=True)
    with open(os.path.join(RUN, 'module.pid'), 'w') as f:
        f.write(str(os.getpid()))
    signal.signal(signal.SIGHUP, reset)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    tcp, udp = socket.socket(), socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    tcp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    tcp.bind(('0.0.0.0', 8088))
    tcp.listen(8)
    udp.bind(('0.0.0.0', 9999))
    raw = socket.socket(socket.AF_PACKET, socket.SOCK_RAW, socket.htons(0x0800))
    raw.bind((IFACE, 0))
    threading.Thread(target=discovery, args=(udp,), daemon=True).start()
    threading.Thread(target=sniffer, args=(raw,), daemon=True).start()
    reset()  # writes state.properties: netns.sh takes it as "ready"
    log('module up on', IFACE, 'frame bytes', END + 2)
    tcp_server(tcp)
