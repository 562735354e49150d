#!/usr/bin/env python3
"""Writes the game's data into src/main/assets/bin/: tables, stages, UI form, placeholder art and
sounds. Python 3, stdlib only. Run: python3 tools/gen_data.py (the README's data section says what
each file holds)."""
import os, struct, wave, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'bin')


class W(bytearray):
    """Big-endian writer, the mirror of java.io.DataInputStream."""
    def b(s, *v): s += struct.pack('>%db' % len(v), *v); return s
    def h(s, *v): s += struct.pack('>%dh' % len(v), *v); return s
    def i(s, *v): s += struct.pack('>%di' % len(v), *v); return s
    def utf(s, t): e = t.encode('utf-8'); s.h(len(e)); s += e; return s
    def shorts(s, a): return s.h(len(a), *a)          # short count, then the shorts
    def rows(s, rs):                                    # short[][]: count, then each row
        s.h(len(rs))
        for r in rs: s.shorts(r)
        return s


def save(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f: f.write(data)


# ---------------------------------------------------------------- pictures
# 5x7 pixel font, five column bytes per glyph (bit 0 = top row), for words on buttons and digits.
FONT = dict(zip('0123456789/ABCDEFGHIJKLMNOPQRSTUVWXYZ!-+', (bytes.fromhex(x) for x in (
    '3e5149453e 00427f4000 4261514946 2141454b31 1814127f10 2745454539 3c4a494930 0171090503'
    ' 3649494936 064949291e 2010080402 7e1111117e 7f49494936 3e41414122 7f4141221c 7f49494941'
    ' 7f09090901 3e4149497a 7f0808087f 00417f4100 2040413f01 7f08142241 7f40404040 7f020c027f'
    ' 7f0408107f 3e4141413e 7f09090906 3e4151215e 7f09192946 4649494931 01017f0101 3f4040403f'
    ' 1f2040201f 3f4038403f 6314081463 0708700807 6151494543 00005f0000 0808080808 08083e0808'
).split())))


class Img:
    """RGBA picture; colours are 0xRRGGBBAA."""
    def __init__(s, w, h, c=0):
        s.w, s.h, s.p = w, h, bytearray(struct.pack('>I', c) * (w * h))

    def rect(s, x, y, w, h, c):
        px = struct.pack('>I', c)
        x0, x1 = max(0, x), min(s.w, x + w)
        for j in range(max(0, y), min(s.h, y + h)):
            if x1 > x0: s.p[(j * s.w + x0) * 4:(j * s.w + x1) * 4] = px * (x1 - x0)
        return s

    def oval(s, x, y, w, h, c):
        for j in range(h):
            d = ((j + .5) * 2 / h - 1)
            half = int(w / 2 * max(0, 1 - d * d) ** .5 + .5)
            s.rect(x + w // 2 - half, y + j, 2 * half, 1, c)
        return s

    def frame(s, x, y, w, h, c, t=2):
        return s.rect(x, y, w, t, c).rect(x, y + h - t, w, t, c).rect(x, y, t, h, c).rect(x + w - t, y, t, h, c)

    def text(s, t, cx, cy, k, c):
        """Draws t centred on (cx, cy), k pixels per font pixel."""
        x, y = cx - (len(t) * 6 - 1) * k // 2, cy - 7 * k // 2
        for ch in t:
            for i, col in enumerate(FONT.get(ch, b'')):
                for j in range(7):
                    if col >> j & 1: s.rect(x + i * k, y + j * k, k, k, c)
            x += 6 * k
        return s

    def png(s):
        raw = b''.join(b'\0' + bytes(s.p[j * s.w * 4:(j + 1) * s.w * 4]) for j in range(s.h))
        chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

    def save(s, name): save(name + '.png', s.png())


def button(w, h, c, word, k=2):
    """A filled box with a light border and a white word: the look of every button."""
    return Img(w, h, c).frame(0, 0, w, h, 0xffffffff).text(word, w // 2, h // 2, k, 0xffffffff)


def pictures():
    """Every picture the code loads by name (GfxUtil.loadImage)."""
    Img(240, 120, 0x2050c0ff).oval(70, 10, 100, 100, 0xffd040ff).save('logo1')
    Img(240, 120, 0xc03030ff).rect(60, 30, 120, 60, 0xffffffff).save('logo2')
    Img(384, 640, 0x101848ff).oval(100, 140, 184, 184, 0x4060c0ff).save('cg1')     # intro, scrolls
    Img(384, 640, 0x301040ff).oval(40, 380, 120, 120, 0xa04080ff).save('cg2')
    button(100, 70, 0x606060ff, 'SKIP').save('skip')                              # bottom right
    Img(384, 640, 0x000820ff).oval(92, 160, 200, 200, 0x2080ffff).text('TAP', 192, 520, 4, 0xffffffff).save('page')
    Img(300, 200, 0x204060ff).oval(110, 40, 80, 80, 0x80c0ffff).save('about')      # centred over group 8
    help_ = Img(384, 640, 0x103010ff).rect(40, 80, 304, 400, 0x205020ff)            # full screen
    x, y, w, h = UI[7][3][0]                     # the BACK cell of group 7
    help_.rect(x, y, w, h, 0x808080ff).frame(x, y, w, h, 0xffffffff).text('BACK', x + w // 2, y + h // 2, 2, 0xffffffff)
    help_.save('help')
    for n, c in (('music', 0x402040ff), ('story1', 0x203050ff), ('story2', 0x502020ff)):
        Img(384, 330, c).oval(132, 100, 120, 120, c | 0x60606000).save(n)
    Img(240, 98, 0x00000080).save('toum')                                         # text fade band
    Img(384, 640, 0x000000ff).oval(92, 220, 200, 200, 0xffd040ff).save('pass')    # after stage 6
    button(100, 70, 0x606060ff, 'BACK').save('back')
    Img(150, 10, 0xe02020ff).save('hp')          # bars, clipped by width
    Img(150, 6, 0x20c0e0ff).save('fed')
    Img(200, 12, 0x20c040ff).save('pc')
    for i in range(5):                           # skill gauge pieces, bottom corners
        Img(10, 7, (0x40ff40ff, 0x80ff40ff, 0xc0ff40ff, 0xffc040ff, 0xff6040ff)[i]).save('bit%d' % i)
    Img(36, 320, 0x80e0ff60).rect(14, 0, 8, 320, 0xffffffa0).save('clear')        # ripple band
    for i, c in enumerate((0xffffffff, 0xffe040ff, 0x40ff40ff, 0x40e0ffff, 0xff8080ff, 0x80ff80ff)):
        strip = Img(88, 11)                      # ten digits and '/', 8 px cells (width / 10 = 8)
        for d, ch in enumerate('0123456789/'): strip.text(ch, d * 8 + 4, 5, 1, c)
        strip.save('num_%d' % (i + 1))
    for i in range(7):                           # stage pictures (stage select banner)
        Img(200, 120, STAGE_COLOURS[i]).oval(60, 20, 80, 80, 0xffffffc0).save('b%d' % i)
    for i in range(7):                           # stage skies, tiled vertically; "s": edge strips
        Img(384, 640, STAGE_COLOURS[i] >> 1 & 0x7f7f7f00 | 0xff).oval(30 + i * 40, 100, 60, 60, STAGE_COLOURS[i]).save(str(i))
        Img(40, 640, 0).oval(4, 200, 32, 120, 0xffffff50).save('%ds' % i)
    for i, (w, h) in enumerate(((12, 12), (16, 20), (12, 12), (12, 12))):  # choice frame corners
        Img(w, h, 0xe78268ff).save('corner%d' % i)
    for i in range(3):                           # hero shadow on stages 1 and 4
        Img(30, 16).oval(0, 0, 30, 16, 0x00000060 + i * 0x20).save('shadow%d' % (i + 1))


STAGE_COLOURS = (0x2040a0ff, 0x20a060ff, 0xa06020ff, 0x8020a0ff, 0xa02040ff, 0x2090a0ff, 0x606060ff)


# ---------------------------------------------------------------- sounds
def tone(ms, hz, vol=0.3, rate=8000):
    import math
    n = rate * ms // 1000
    return b''.join(struct.pack('<h', int(32767 * vol * math.sin(2 * math.pi * hz * t / rate) * (1 - t / n))) for t in range(n))


def sounds():
    """The eight effects of SoundManager (WAV data, whatever the name ends in)."""
    for name, ms, hz in (('explosion.ogg', 250, 90), ('clear.wav', 400, 660), ('loading.ogg', 200, 330),
                         ('lsns.wav', 300, 880), ('menuback.ogg', 80, 300), ('menuselect.ogg', 80, 600),
                         ('pick.wav', 100, 1000), ('font.wav', 20, 1200)):
        path = os.path.join(OUT, 'sound', name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with wave.open(path, 'wb') as f:
            f.setnchannels(1); f.setsampwidth(2); f.setframerate(8000); f.writeframes(tone(ms, hz))


# ---------------------------------------------------------------- sections (split/N.a) and models (split/N.m)
MODELS = []      # model id -> picture (split/<id>.png)
SECS = {}        # section id -> Sec


def model(img):
    MODELS.append(img)
    return len(MODELS) - 1


def kf(img=None, n=1, act=-1, par=0, box=None, tag=0):
    """One keyframe: img (a picture or a model id) drawn centred, n ticks, frame action and param,
    bounds about the origin (default: the picture's size)."""
    m = model(img) if isinstance(img, Img) else img
    w, h = (MODELS[m].w, MODELS[m].h) if m is not None else (0, 0)
    return [n] + list(box or (-w // 2, -h // 2, w // 2, h // 2)) + [act, par, tag] + ([m, 0, 0] if m is not None else [])


class Sec:
    """A section: animations by id, each a list of keyframes; unset ids are empty (id 0 always is)."""
    def __init__(s, sid, count=0):
        s.anims, s.count, s.cache = {}, count, {}
        SECS[sid] = s

    def put(s, i, *kfs):
        s.anims[i] = list(kfs)
        return i

    def add(s, *kfs):                                 # next free id; 100-109 are the rank badges
        i = 1
        while i in s.anims or 100 <= i <= 109: i += 1
        return s.put(i, *kfs)

    def data(s):
        n = max([s.count] + [i + 1 for i in s.anims])
        frames = [s.anims.get(i, [kf()]) for i in range(n)]
        w = W().shorts(sorted({f[j] for a in frames for f in a for j in range(8, len(f), 3)})).h(n)
        for a in frames:
            w.shorts((0, 0)).h(len(a))
            for f in a: w.shorts(f)
        return w


def blink(img, n=6, k=2):
    """k keyframes of n ticks: the picture, then a dimmer copy (an animation that can be seen)."""
    dim = Img(img.w, img.h); dim.p[:] = img.p
    for j in range(3, len(dim.p), 4): dim.p[j] = dim.p[j] // 2
    m, md = model(img), model(dim)
    return [kf(m if i % 2 == 0 else md, n) for i in range(k)]


def boom(size, c, n=3, sound=-1, tag=0):
    """An explosion: four growing rings; keyframe 0 carries the action (3 = sound)."""
    return [kf(Img(size, size).oval(size * (3 - i) // 8, size * (3 - i) // 8, size * (i + 1) // 4 + 2,
                                    size * (i + 1) // 4 + 2, c - i * 0x30), n, sound if i == 0 else -1, 0, None, tag)
            for i in range(4)]


def ship(c, tilt=0):
    img = Img(36, 40).oval(10 + tilt, 0, 16, 40, c).rect(0 + max(0, tilt), 18, 36 - abs(tilt), 10, c)
    return img.oval(14 + tilt, 6, 8, 10, 0x80e0ffff)


def sections():
    """Every section the code and the data name (see the README's data section)."""
    dlg, pub = Sec(2), Sec(4)                          # minX dialog icons, maxX public icons
    for i, c in enumerate((0xffd040ff, 0x40ff80ff, 0xff6060ff, 0x60a0ffff, 0xffffffff)):
        dlg.put(i, *blink(Img(16, 16).oval(0, 0, 16, 16, c)))
        pub.put(i, kf(Img(16, 16, c).frame(0, 0, 16, 16, 0x000000ff, 1)))
    fx = Sec(5)                                        # maxY: anim 0's length = shield after respawn
    fx.put(0, kf(None, 60))
    fx.put(36, *boom(64, 0xffff80ff, 2))               # item picked up
    hfx = Sec(6)                                       # minY: hero shield, hit flash, dim
    hfx.put(1, *blink(Img(56, 56).oval(0, 0, 56, 56, 0x40c0ff50), 4, 4))  # 4 keyframes like anim 19: both share Hero.hurtFxState
    hfx.put(19, *boom(56, 0xff4040c0, 2))
    hfx.put(20, *boom(56, 0x202020c0, 2))
    shots = Sec(7)                                     # the hero's projectiles
    shots.put(2, *boom(16, 0xffff80ff, 1))
    for a, w, h, c in ((1, 4, 14, 0xffff40ff), (3, 8, 8, 0x40ffffff), (4, 6, 14, 0xff9020ff),
                       (5, 6, 40, 0xffffffff), (7, 4, 10, 0x60ff60ff), (8, 8, 8, 0xff60c0ff)):
        shots.put(a, kf(Img(w, h).oval(0, 0, w, h, c)))   # shot, ion, missile, laser, companion, transform
    shots.put(6, *[kf(Img(80, 80).oval(0, 0, 80, 80, 0xa040ff40 - i * 0x10), 3) for i in range(4)])
    shots.put(9, *[kf(Img(384, 640, 0xffffff80 - i * 0x18), 3, -1, 0, (-192, -320, 192, 320)) for i in range(5)])
    comp = Sec(8)                                      # the companion: anims 0-2, same timing
    for i, c in enumerate((0x4080ffff, 0x40ff80ff, 0xff8040ff)):
        comp.put(i, *blink(Img(20, 20).oval(0, 0, 20, 20, c), 8))
    for sid, c in ((9, 0x60a0ffff), (10, 0x60ffa0ff), (11, 0xffa060ff)):   # heroes (fixedIds)
        h = Sec(sid)
        box = (-12, -14, 12, 14)
        straight, left, right = model(ship(c)), model(ship(c, -4)), model(ship(c, 4))
        for a in (0, 1, 2):                            # respawn: blinking, then state 3
            h.put(a, *[kf(straight if i % 2 == 0 else None, 4, -1, 0, box) for i in range(6)])
        h.put(3, kf(straight, 4, 9, 0, box), kf(straight, 4, -1, 0, box))   # action 9: the bomb (state 4)
        for a, m in ((4, left), (5, right), (31, left), (32, right), (33, left), (34, right)):
            h.put(a, kf(m, 1, -1, 0, box))
        h.put(6, *boom(60, 0xffc040ff, 4, 3))          # dying, then the revive screen
    eshots = Sec(12)                                   # enemy projectiles
    eshots.put(1, kf(Img(8, 8).oval(0, 0, 8, 8, 0xff4040ff)))
    eshots.put(2, *boom(16, 0xff8080ff, 1))
    eshots.put(3, kf(Img(12, 12).oval(0, 0, 12, 12, 0xffa020ff)))
    pick = Sec(13)                                     # pick-ups: anim = item id, id + 1 = collected
    for i, (w, c) in enumerate(((14, 0x40e0ffff), (20, 0x40a0ffff))):
        pick.put(i * 2, *blink(Img(w, w).oval(0, 0, w, w, c), 4))
        pick.put(i * 2 + 1, *boom(w + 10, 0xffffffc0, 2))
    for item, word in ((4, 'L'), (6, 'W'), (8, 'S'), (10, 'P'), (12, 'H'), (14, 'C'), (16, 'C'), (18, 'C'),
                       (20, 'SP'), (22, 'NK'), (24, 'FL')):
        pick.put(item, *blink(Img(24, 24, 0xffd040ff).frame(0, 0, 24, 24, 0xffffffff).text(word, 12, 12, 1, 0x000000ff), 6))
        pick.put(item + 1, *boom(34, 0xffff80c0, 2))
    for sid, (w, h, c, shot) in ((14, (30, 26, 0xe04040ff, 0)), (15, (36, 30, 0x40c040ff, 1))):
        e = Sec(sid)                                   # SimpleEnemy: 0 alive (shoots), 1 dying
        m = model(Img(w, h).oval(0, 0, w, h, c).rect(w // 2 - 3, h - 8, 6, 8, 0xffffffff))
        e.put(0, kf(m, 20), kf(m, 20, 0, shot))
        e.put(1, *boom(44, 0xffa040ff, 3, 3))
    Sec(16).put(0, *blink(Img(48, 48).oval(0, 0, 48, 48, 0x807060ff), 10))   # rock (kind 60)
    Sec(17).put(0, *blink(Img(28, 28).oval(0, 0, 28, 28, 0xc040ffff).rect(12, 0, 4, 28, 0xffffffff), 5))
    Sec(18).put(0, kf(Img(120, 60, 0x405060ff).frame(0, 0, 120, 60, 0x8090a0ff, 3)))   # station
    boss = Sec(19)
    m = model(Img(140, 80).oval(0, 0, 140, 80, 0xa02030ff).rect(30, 50, 80, 30, 0x601020ff).oval(56, 20, 28, 28, 0xffe040ff))
    boss.put(0, kf(m, 15), kf(m, 15, 0, 2), kf(m, 15), kf(m, 15, 0, 0))
    boss.put(1, *(boom(160, 0xffc040ff, 5, 3) + boom(160, 0xff6020ff, 5, 2)))



# ---------------------------------------------------------------- the UI form (uiform.bin) and sections 1, 51
def look(key, w, h):
    """The picture of a UI look: ('B', colour, word) button, 'S' selection frame, 'P' pressed,
    ('T', word) title, ('L', word) label, ('D', colour) panel, 'F' frame, 'G' gauge pip."""
    k = key if isinstance(key, str) else key[0]
    if k == 'B': return button(w, h, key[1], key[2], 2 if len(key[2]) * 12 < w - 4 else 1)
    if k == 'S': return Img(w, h).frame(0, 0, w, h, 0xffe020ff, 3)
    if k == 'P': return Img(w, h, 0xffffff70)
    if k == 'T': return Img(w, h, 0x302060e0).frame(0, 0, w, h, 0xffe020ff).text(key[1], w // 2, h // 2, 3 if len(key[1]) * 18 < w else 2, 0xffe020ff)
    if k == 'L': return Img(w, h).text(key[1], w // 2, h // 2, 2 if len(key[1]) * 12 < w and h > 15 else 1, 0xffffffff)
    if k == 'D': return Img(w, h, key[1]).frame(0, 0, w, h, 0x8090c0ff)
    if k == 'F': return Img(w, h).frame(0, 0, w, h, 0xffffffff)
    if k == 'G': return Img(w, h, 0x40ff40ff)


BLUE, GREEN, GREY, RED, ORANGE, PURPLE = 0x2050a0ff, 0x208040ff, 0x505050ff, 0xa02020ff, 0xc07010ff, 0x7030a0ff
# UI[group][cell] = (screen rect x, y, w, h; layer look (drawLayer, field 3); cell look (drawCell, field 16);
# anchor (field 14: 1 = text scrolls up, 0 = sideways); frame (field 4, -1 = animated))
UI = {g: {} for g in range(14)}


def cell(g, c, rect, layer=None, own=None, anchor=2, frame=0):
    UI[g][c] = (rect, layer, own, anchor, frame)


def ui_layout():
    menu = ('NEW GAME', 'RANKING', 'SETTINGS', 'HELP', 'ABOUT', 'MORE GAMES')
    for k, c in enumerate((3, 4, 5, 6, 7, 9)):                               # 0 main menu
        cell(0, c, (92, 80 + 60 * k, 200, 44), ('B', BLUE, menu[k]), 'S')
    cell(0, 8, (42, 16, 300, 44), None, ('T', 'MAIN MENU'))
    cell(1, 5, (92, 60, 200, 120))                                           # 1 stage select
    cell(1, 29, (88, 56, 208, 128), None, 'F')
    cell(1, 30, (42, 6, 300, 44), None, ('T', 'SELECT STAGE'))
    cell(1, 31, (122, 150, 140, 30), None, ('B', RED, 'LOCKED'))
    for i in range(7):
        cell(1, 12 + i, (14 + 52 * i, 196, 44, 44), None, ('B', GREEN, str(i + 1)))
        cell(1, 22 + i, (14 + 52 * i, 196, 44, 44), None, 'S')
    cell(1, 19, (20, 256, 344, 280), anchor=1)
    cell(1, 20, (30, 570, 140, 50), ('B', GREEN, 'START'), 'P')
    cell(1, 21, (214, 570, 140, 50), ('B', GREY, 'BACK'), 'P')
    names = ('ION CANNON', 'MISSILES', 'THRUSTER', 'LASER BEAM', 'TIME WARP')
    for i, w in enumerate(('ION', 'MSL', 'BOOST', 'LASER', 'WARP')):          # 2 weapons
        x = 17 + 72 * i
        cell(2, 15 + i, (x, 232, 60, 60), ('B', PURPLE, w), 'S')
        cell(2, 5 + 2 * i, (x + 40, 232, 20, 12), None, ('B', GREEN, 'ON'))
        cell(2, 6 + 2 * i, (42, 306, 300, 28), None, ('T', names[i]))
        for j in range(3): cell(2, 32 + 3 * i + j, (x + 4 + 18 * j, 296, 14, 8), None, 'G')
    cell(2, 3, (132, 370, 100, 40))
    cell(2, 48, (92, 340, 200, 190), None, 'F')
    cell(2, 25, (250, 540, 120, 20))
    cell(2, 26, (160, 540, 88, 20), None, ('L', 'ENERGY'))
    cell(2, 27, (230, 4, 150, 30), None, ('T', 'WEAPONS'))
    for c, x, look_ in ((20, 6, ('B', BLUE, 'UPGRADE')), (47, 132, ('B', GREEN, 'START')), (21, 258, ('B', GREY, 'BACK'))):
        cell(2, c, (x, 576, 120, 50), look_, 'P')
    cell(3, 0, (42, 16, 300, 44), ('T', 'RANKING'))                           # 3 ranking (section 51)
    for i in range(8):
        cell(3, 12 + i, (40, 90 + 56 * i, 80, 40))
        cell(3, 20 + i, (140, 90 + 56 * i, 200, 40))
    cell(3, 28, (134, 560, 116, 50), ('B', GREY, 'BACK'), 'P')
    cell(4, 0, (164, 12, 30, 16), ('L', 'HP'))                               # 4 HUD (section 51)
    cell(4, 13, (10, 20, 150, 12))
    cell(4, 14, (10, 34, 150, 6))
    cell(4, 1, (236, 4, 40, 16), ('L', 'EN'))
    cell(4, 8, (276, 4, 100, 16))
    cell(4, 2, (236, 22, 40, 16), ('L', 'EXP'))
    cell(4, 9, (284, 22, 100, 16))
    cell(4, 10, (316, 44, 64, 28), ('B', GREY, 'PAUSE'), 'S')
    cell(4, 16, (316, 76, 64, 28), ('B', ORANGE, 'SHOP'), 'S')
    cell(4, 11, (14, 566, 60, 60), ('B', PURPLE, 'WARP'))
    cell(4, 12, (310, 566, 60, 60), ('B', RED, 'LASER'))
    cell(4, 5, (14, 566, 20, 12), None, ('B', GREEN, 'ON'))
    cell(4, 4, (350, 566, 20, 12), None, ('B', GREEN, 'ON'))
    for k, w in enumerate(('FLASH', 'SPRD', 'NUKE', 'HEAL', 'STORM')):
        cell(4, 17 + k, (88 + 42 * k, 586, 40, 40), ('B', BLUE, w))
    cell(4, 27, (0, 0, 44, 44), None, 'S')
    cell(5, 0, (0, 0, 384, 640), ('D', 0x000000c0))                          # 5 pause
    for k, w in enumerate(('CONTINUE', 'WEAPONS', 'OPTIONS', 'HELP', 'MAIN MENU')):
        cell(5, 3 + k, (92, 150 + 70 * k, 200, 50), ('B', BLUE, w), 'S')
    cell(5, 8, (42, 60, 300, 44), None, ('T', 'PAUSED'))
    cell(6, 0, (0, 0, 384, 640), ('D', 0x101030ff))                          # 6 options
    cell(6, 4, (92, 220, 200, 50), ('B', GREEN, 'MUSIC ON'), 'S')
    cell(6, 5, (92, 290, 200, 50), ('B', RED, 'MUSIC OFF'), 'S')
    cell(6, 6, (134, 560, 116, 50), ('B', GREY, 'BACK'), 'P')
    cell(6, 7, (42, 100, 300, 44), None, ('T', 'OPTIONS'))
    cell(7, 3, (134, 560, 116, 50), None, 'P')                               # 7 help (BACK is in help.png)
    cell(8, 5, (258, 576, 120, 50), ('B', GREY, 'BACK'))                     # 8 about
    cell(8, 6, (42, 16, 300, 44), None, ('T', 'ABOUT'))
    for k in range(4):
        cell(8, 7 + k, (20 + 182 * (k % 2), 440 + 54 * (k // 2), 162, 44), ('B', BLUE, 'GAME %d' % (k + 1)))
    cell(8, 12, (92, 176, 200, 30), None, ('L', 'GAME INFO'))
    cell(8, 13, (92, 176, 200, 30), None, ('L', 'MORE GAMES'))
    cell(8, 14, (6, 576, 120, 50), None, ('B', GREEN, 'LINK'))
    cell(9, 0, (0, 0, 384, 640), ('D', 0x101020ff))                          # 9 result
    cell(9, 1, (42, 30, 300, 44), ('T', 'STAGE CLEAR'))
    for k, (w, y, cs) in enumerate((('KILLS', 124, (9, 10)), ('HP', 194, (11, 12)), ('BONUS', 270, (13,)),
                                    ('SCORE', 320, (14,)), ('TOTAL', 370, (18,)), ('RANK', 455, (15,)))):
        cell(9, 2 + k, (20, y, 120, 24), ('L', w))
        for j, c in enumerate(cs):
            cell(9, c, (150, y + 6 + 16 * j, 200, 12 if len(cs) > 1 and j == 0 else 16) if c != 15 else (142, 420, 100, 80))
    cell(9, 8, (92, 580, 200, 30), ('L', 'TAP'))
    cell(10, 0, (32, 180, 320, 300), ('D', 0x203050f0))                     # 10 dialog
    cell(10, 4, (44, 192, 296, 220), anchor=1)
    cell(10, 2, (52, 420, 120, 44), ('B', GREEN, 'OK'), 'P')
    cell(10, 3, (212, 420, 120, 44), ('B', RED, 'CANCEL'), 'P')
    cell(11, 3, (92, 560, 200, 20), None, 'LOADING', frame=-1)              # 11 loading (section 51)
    cell(11, 4, (92, 556, 200, 28), None, ('B', GREEN, 'READY'))
    cell(12, 0, (0, 0, 384, 640), ('D', 0x102030ff))                         # 12 shop
    cell(12, 1, (12, 10, 180, 44), ('T', 'SHOP'))
    cell(12, 21, (210, 14, 80, 20), None, ('L', 'ENERGY'))
    cell(12, 22, (290, 14, 90, 20))
    for k in range(5):
        y = 70 + 96 * k
        cell(12, 4 + k, (12, y, 360, 88), ('D', 0x203a60ff), 'S')
        cell(12, 9 + k, (22, y + 20, 48, 48), None, ('B', ORANGE, ('ENERGY', 'FLASH', 'SPREAD', 'NUKE', 'POWER')[k]))
        cell(12, 14 + k, (80, y + 6, 284, 76), anchor=1)
        if k < 4: cell(12, 25 + k, (22, y + 20, 48, 48), None, ('B', ORANGE, ('HEAL', 'STORM', 'WARP', 'LASER')[k]))
    cell(12, 19, (258, 580, 120, 50), ('B', GREY, 'BACK'), 'P')
    cell(12, 23, (6, 580, 120, 50), None, ('B', BLUE, 'PREV'))
    cell(12, 24, (6, 580, 120, 50), None, ('B', BLUE, 'NEXT'))
    cell(13, 0, (32, 180, 320, 300), ('D', 0x302010f0))                     # 13 coin prompt
    cell(13, 2, (52, 420, 120, 44), ('B', GREEN, 'YES'), 'P')
    cell(13, 3, (212, 420, 120, 44), ('B', RED, 'NO'), 'P')


def ui_form():
    """uiform.bin (SceneLayout.load): no labels; per group its cells, 18 shorts each, x and y
    stored 72 and 160 less than on the screen. Groups 3, 4, 11 draw from section 51, the rest from 1."""
    ui, ov = Sec(1, 103), Sec(51, 110)
    for i, word in enumerate(('C', 'B', 'A')):                               # result rank, animated
        ui.put(100 + i, *blink(Img(80, 60, (RED, ORANGE, GREEN)[i]).frame(0, 0, 80, 60, 0xffffffff).text(word, 40, 30, 5, 0xffffffff), 8))
    for i in range(7):                                                       # ranking rows: stage badges
        ov.put(103 + i, *blink(Img(60, 36, STAGE_COLOURS[i]).frame(0, 0, 60, 36, 0xffffffff).text('S%d' % (i + 1), 30, 18, 2, 0xffffffff), 10))
    ov.put(1, *[kf(Img(200, 20, 0x303030ff).rect(0, 0, 50 * (i + 1), 20, 0x40c040ff), 4) for i in range(4)])

    def anim(sec, key, w, h):
        if key is None: return 0
        if key == 'LOADING': return 1
        if (key, w, h) not in sec.cache: sec.cache[key, w, h] = sec.add(kf(look(key, w, h)))
        return sec.cache[key, w, h]
    w = W().h(0, 14)
    for g in range(14):
        sec, s = (ov, 1) if g in (3, 4, 11) else (ui, 0)
        n = max(UI[g]) + 1 if UI[g] else 1
        w.h(n)
        for c in range(n):
            (x, y, cw, ch), layer, own, anchor, frame = UI[g].get(c, ((72, 160, 0, 0), None, None, 2, 0))
            a3, a16 = anim(sec, layer, cw, ch), anim(sec, own, cw, ch)
            w.h(0, 0, s if layer or (s and own) else -1, a3, frame, 0, 0, 0, 0, x - 72, y - 160, cw, ch, 0, anchor, 0 if own else -1, a16, 0)
    save('uiform.bin', w)


# ---------------------------------------------------------------- tables (gameData.bin)
def table(w, t):                                       # short[][][]: count, then each short[][]
    w.h(len(t))
    for rows in t: w.rows(rows)


def game_data():
    """gameData.bin (StartupLoader): layouts, scripts, scriptData, actionTable, spawnTable,
    StatTable, boxTable, boxStats."""
    def spec(kind, sec, anim, dmg, angle, speed, hit, ay=0, ox=0, oy=0, flags=16):
        return [kind, sec, anim, dmg, angle, speed, hit, 0, ay, ox, oy, flags, 0]
    spawn = [[spec(0, 7, 1, 10, 270, 14, 2, 0, 0, -24)],                                  # 0-2 main gun
             [spec(0, 7, 1, 10, 270, 14, 2, 0, x, -24) for x in (-8, 8)],
             [spec(0, 7, 1, 10, a, 14, 2, 0, 0, -24) for a in (260, 270, 280)],
             [spec(5, 7, 3, 8, 270, 10, 2, 0, 0, -20)],                                   # 3 ion cannon (homing)
             [spec(0, 7, 4, 12, 270, 4, 2, -1, x, 0) for x in (-20, 20)],                 # 4 missiles
             [spec(0, 7, 5, 15, 270, 22, 2, 0, 0, -40)],                                  # 5 laser
             [spec(0, 7, 6, 5, 270, 0, 6, 0, 0, 0, 4 | 32)],                              # 6 time warp ring
             [spec(0, 7, 7, 6, 270, 12, 2, 0, 0, -12)],                                   # 7 companion
             [spec(0, 7, 8, 12, a, 12, 2, 0, 0, -20) for a in (240, 255, 270, 285, 300)],  # 8 transforms
             [spec(1, 12, 1, 10, 0, 3, 2, 0, 0, 12)],                                     # 9 enemy: aimed
             [spec(0, 12, 1, 10, 90, 5, 2, 0, 0, 12)],                                    # 10 enemy: straight
             [spec(0, 12, 3, 10, a, 4, 2, 0, 0, 40) for a in (50, 70, 90, 110, 130)],     # 11 boss spread
             [spec(6, 7, 9, 60, 0, 0, 9, 0, 0, 0, 0)],                                    # 12 bomb (hero stat 3)
             [spec(0, 7, 6, 5, 270, 0, 6, 0, 0, 0, 4 | 32)]]                              # 13 low-health skill
    lay = [[[0, 6, 0, 7]], [[1, 6, 0, 7]], [[2, 6, 0, 7]]]                                # 0-2 main gun
    for row, t in ((3, 30), (4, 40), (5, 20), (6, 40)):                                   # 3-14 sub-weapons
        lay += [[[row, t - 6 * l, 0, 7]] for l in range(3)]
    lay += [[[0, 10, 0, 7]]]                                                              # 15 unused
    lay += [[[7, 12 - 3 * l, 0, 7]] for k in range(3) for l in range(3)]                  # 16-24 companion
    lay += [[[8, 5, 0, 7]]] * 3                                                           # 25-27 transforms
    data = [[0, 0, 0, 2], [0, 0, 0, 3], [0, 0] + [3, 3] * 25 + [-3, 3] * 25, [0, 0, 4, 1],
            [0, 0] + [2, 0] * 40 + [-2, 0] * 80 + [2, 0] * 40,
            [0, 0] + [4, 1] * 20 + [-4, -1] * 20 + [-4, 1] * 20 + [4, -1] * 20, [0, 0, -4, 1]]
    scripts = [[[0, 20, 0]], [[0, 10, 0]], [[1, 250, 0]], [[2, 5, 0]], [[1, 40, 0], [3, 100, 0]],
               [[0, 70, 0]], [[4, 1, 0]], [[5, 1, 0]], [[1, 40, 0], [6, 100, 0]]] + [[[1, 250, 0]]] * 6 + [[[13, 1, 0]]]
    # 0 pick-up drift, 1 pick-up start, 2 down, 3 zigzag, 4 swoop right, 5 boss enters, 6-7 boss paths,
    # 8 swoop left, 15 row 0 col 0 = the low-health skill's spawn row
    stat = lambda *v: [[0, 0, 0, x * 100] for x in v + (0,) * (12 - len(v))]
    hero = stat(100, 100, 0, 12, 0, 3)
    w = W()
    table(w, lay)
    table(w, scripts)
    w.h(len(data))
    for d in data: w.h(len(d)).b(*d)
    table(w, [[[9 + i % 48 % 3]] for i in range(96)])  # enemy frame param 0 aimed, 1 straight, 2 spread
    table(w, spawn)
    table(w, [hero, hero, hero, stat(30, 30, *[0] * 9, 10), stat(60, 60, *[0] * 9, 30), stat(120, 120, *[0] * 9, 300)])
    w.rows([[0] * 8] * 3).rows([[0] * 5])
    save('gameData.bin', w)


# ---------------------------------------------------------------- texts and scripts
STORY = ('二十一世纪末，人类离开了被战争毁掉的地球。&在阿尔法星系，地球联邦用铁血统治扫平了所有殖民地，'
         '只剩下边缘的塔沙星。&王牌机师卡尔驾驶雷神号起飞，迎战联邦的舰队。')


def asm(*cmds):
    """A script: commands (opcode, args...); a bare string marks a label, a string argument jumps there."""
    at, pos = 0, {}
    for c in cmds:
        if isinstance(c, str): pos[c] = at
        else: at += len(c)
    return [pos.get(a, a) for c in cmds if not isinstance(c, str) for a in c]


def texts():
    """res.bin (story, script message), choice.bin, questvar.bin, Script/<stage>.bin."""
    w = W().h(7)
    for t in (STORY, '', '', '', '', '', '任务开始'): w.utf(t)
    save('res.bin', w)
    save('choice.bin', W().h(2).utf('选择进攻路线').b(2).utf('左翼突击').utf('右翼包抄').utf('是否跃迁？').b(2).utf('跃迁').utf('继续前进'))
    save('questvar.bin', W().h(8).b(0, 1, 1, 2, 0, 0, 0, 1).h(16))
    y_tp = START[0] - 480 - 1560 + 480                   # teleport: stage 0, just before the boss
    stage_scripts = {
        0: ([('指挥官，前方发现联邦战机编队！', [(0, 1, 1), (4, 2, 9), (8, 3, 0)]),
             ('拖动战机移动，武器自动开火。击落敌机获得能量。', []),
             ('发现跃迁门！直接跃迁到敌军基地。', [(0, 1, 2), (2, 2, 5), (5, 3, 0)])],
            [asm((8, 0, 1, 0, 'end'), (1, -1, 0, 0), (4, 1), (7, 0, 1, 1), 'end', (0,)),
             asm((8, 0, 2, 0, 'end'), (1, -1, 2, 0), (2, 1), (8, 2, 1, 0, 'end'), (9, 20), (7, 1, 7, 1), (7, 0, 2, 1), (3, 0, 192, y_tp, 0), 'end', (0,))]),
        1: ([('敌军主力正在集结，请选择进攻路线。', [(0, 1, 3), (6, 2, 2), (8, 3, 0)]), ('收到，全速前进！', [])],
            [asm((8, 0, 1, 0, 'end'), (1, -1, 0, 0), (2, 0), (8, 2, 0, 0, 'msg'), (5, 1), 'msg', (4, 1), (7, 0, 1, 1), 'end', (0,))])}
    for s in range(7):
        txt, scr = stage_scripts.get(s, ([], []))
        w = W().h(len(txt))
        for t, signs in txt:
            w.utf(t).h(len(signs))
            for sg in signs: w.h(*sg)
        w.h(len(scr))
        for c in scr: w.shorts(c)
        save('Script/%d.bin' % s, w)


# ---------------------------------------------------------------- stages (scenes.bin, string.bin, map.bin)
# entry table (config.bin): type -> (param = actor kind for GameCanvas.newObjectByType, flags)
# flags: 1 counted enemy that touches the ship, 2 the stage's info row, 16 pick-up prototype
ENTRIES = [(0, 0), (-11, 2), (109, 16), (30, 1), (90, 1), (60, 1), (-10, 1), (1, 0), (104, 0), (100, 0), (103, 0)]
PLAYER, INFO, PICK, ENEMY, BOSS, ROCK, MINE, DECO, SCROLL, TRIGGER, MARK = range(11)
START = [2600] + [1400] * 6                            # the ship's start y per stage
SECTION_LIST = [7, 8, 12, 13, 14, 15, 16, 17, 18, 19]  # sections every stage loads (config stageSections)


def row(t, flags, sprite=0, anim=0, x=0, y=0, hb=(0, 0, 0, 0), link=-1, order=50, extra=()):
    """Level row: 0 type, 1 object index, 2 flags (2 create, 4 always update, 8 update, 16 draw), 4 draw
    order, 5 script link, 6 section, 7 anim, 8-9 position, 10-13 hit box, 15.. the kind's own values."""
    return [t, 0, flags, 0, order, link, sprite, anim, x, y] + list(hb) + [0] + list(extra)


def stage(s):
    top = START[s] - 480                               # the first camera top; d = distance scrolled
    band = lambda d: (0, top - d - 4, 384, top - d)
    enemy = lambda d, x, sec, scr, item=-1, energy=0, stat=3: row(
        ENEMY, 26, sec, 0, x, top - d, order=60, extra=[0, 0, -1, 0, item, energy, scr, -1, -1, 0, 1, stat] + [0] * 8)
    rock = lambda d, x, t=ROCK, sec=16: row(t, 26, sec, 0, x, top - d, (x - 24, top - d - 24, x + 24, top - d + 24), order=40)
    rows = [row(INFO, 2, extra=[s, s, s, -1]),
            row(PLAYER, 26, 9, 3, 192, START[s], order=100),
            row(SCROLL, 14, extra=[-3, 1, 0, 0]),
            row(PICK, 26, 13, 12, 192, top - 400, order=55, extra=[1, 0, 12, 3, -1, 1])]
    if s in (0, 1): rows.append(row(TRIGGER, 14, hb=band(0), link=0))
    boss_d = 1650 if s == 0 else 550
    rows += [enemy(80, x, 14, 2) for x in (60, 150, 240)]
    rows += [rock(250, 100), rock(250, 280, MINE, 17), enemy(380, 80, 15, 3, 10, 2, 4)]
    if s == 0:
        rows += [enemy(420, 200, 15, 3, -1, 2, 4), row(DECO, 18, 18, 0, 300, top - 520, order=10),
                 enemy(620, 20, 14, 4, 12), enemy(640, 60, 14, 4, 8), enemy(700, 290, 14, 8, 14),
                 row(MARK, 2, hb=band(800)), enemy(900, 100, 15, 2, 24, 2, 4), enemy(900, 200, 15, 2, 20, 2, 4),
                 rock(1000, 60), rock(1000, 320), enemy(1100, 40, 14, 3, 22), enemy(1100, 120, 14, 3, 6),
                 enemy(1100, 200, 14, 3, 4), row(TRIGGER, 10, hb=band(1250), link=1),
                 enemy(1400, 80, 15, 3, 16, 2, 4), enemy(1450, 220, 15, 3, 18, 2, 4)]
    rows += [row(SCROLL, 10, hb=band(boss_d), extra=[0, 1, 0, 0]),                       # scrolling stops
             row(BOSS, 26, 19, 0, 192, top - boss_d, order=70,
                 extra=[0, 0, -1, 0, 1, 5, 5, 2, 6, 50, 7] + [0] * 11 + [1, -1, -1])]
    for k, r in enumerate(rows): r[1] = k              # object index = the row's slot in GameCanvas.objects
    w = W().h(s, START[s] + 100).i(3).h(0, len(rows))   # group s of string.bin; flags 3: no loop, save
    at = 0
    for r in rows: w.i(at); at += 2 * len(r)
    w.i(at)
    for r in rows: w.h(*r)
    return w


def stages():
    scenes, offsets = W(), []
    for s in range(7):
        offsets.append(len(scenes)); scenes += stage(s)
    save('scenes.bin', scenes)
    w = W().h(7)
    names = [W().h(1).utf('第%d关' % (s + 1)) for s in range(7)]
    at = 0
    for n in names: w.i(at); at += len(n)
    w.i(at)
    for n in names: w += n
    save('string.bin', w)
    save('map.bin', W().h(*[v for s in range(7) for v in (384, START[s] + 100)]))
    return offsets + [len(scenes)]


def config(offsets):
    """config.bin (DataLoader.loadAll): 7 stages, the four bound sections, counts, per stage the
    sections it loads, the entry table."""
    w = W().b(7).i(*offsets).h(2, 6, 4, 5, 52, 0, len(MODELS))
    for s in range(7): w.shorts(SECTION_LIST)
    w.b(len(ENTRIES))
    for i, (param, flags) in enumerate(ENTRIES): w.h(i, param).b(0, flags, 0)
    save('config.bin', w)


def main():
    save('type', b'0')
    ui_layout()
    pictures()
    sounds()
    sections()
    ui_form()
    game_data()
    texts()
    config(stages())
    for sid, sec in SECS.items(): save('split/%d.a' % sid, sec.data())
    for m, img in enumerate(MODELS):
        img.save('split/%d' % m)
        save('split/%d.m' % m, W().utf('/bin/split/%d.png' % m))


if __name__ == '__main__':
    main()
