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
        Img(384, 640, STAGE_COLOURS[i] & 0x7f7f7fff).oval(30 + i * 40, 100, 60, 60, STAGE_COLOURS[i]).save(str(i))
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
