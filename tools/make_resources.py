#!/usr/bin/env python3
"""Writes the placeholder resources (sprites, images, music, maps) into src/main/resources/.

Standard library only. The output is deterministic: running it twice gives the same files.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- PNG

def png(width, height, rects, color, background=(0, 0, 0)):
    """RGB PNG of the given size: background, with each (x, y, w, h) rect filled with color."""
    rows = [bytearray(bytes(background) * width) for _ in range(height)]
    for x, y, w, h in rects:
        for yy in range(y, y + h):
            rows[yy][3 * x:3 * (x + w)] = bytes(color) * w
    raw = b"".join(b"\x00" + bytes(r) for r in rows)   # filter type 0 on every row

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    ihdr = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def color_of(name):
    """A fixed, fairly bright colour derived from a name."""
    c = zlib.crc32(name.encode())
    return (0x40 | (c & 0xFF), 0x40 | ((c >> 8) & 0xFF), 0x40 | ((c >> 16) & 0xFF))


# ---------------------------------------------------------------- sprites

def centred(frames, frame, ms):
    w, h = frames[frame]
    return (frame, -(w // 2), -(h // 2), ms)


def one_step_anims(frames, frame_list, ms):
    return [[centred(frames, f, ms)] for f in frame_list]


def growing(sizes, ms):
    frames = [(s, s) for s in sizes]
    return frames, [[centred(frames, f, ms) for f in range(len(sizes))]]


def sprite_defs():
    """name -> (frame sizes [(w, h)], animations [[(frame, dx, dy, ms)]])."""
    d = {}
    menu = [(13, 13)] * 8 + [(8, 8)] * 24 + [(8, 8), (8, 8), (24, 13)]
    d["MENU"] = (menu, one_step_anims(menu, [32], 100))
    for name in ("GND0", "GND1", "GND2"):
        tiles = [(48, 48)] * 16
        d[name] = (tiles, one_step_anims(tiles, [0], 100))
    for name in ("HERO", "HER1"):
        hero = [(32, 32)] * 5
        d[name] = (hero, one_step_anims(hero, [3, 2, 4], 100))
    for name in ("LIF0", "LIF1"):
        life = [(24, 24)] * 11
        d[name] = (life, one_step_anims(life, [0], 100))
    pwup = [(16, 16)] * 5 + [(8, 8)] * 18 + [(96, 6), (96, 6)]
    d["PWUP"] = (pwup, one_step_anims(pwup, range(5), 500))
    stmp = [(64, 48)] * 4
    d["STMP"] = (stmp, one_step_anims(stmp, range(4), 1000))
    star = [(2, 2), (2, 2), (3, 3), (3, 3), (4, 4), (4, 4)]
    d["STAR"] = (star, [[(f, 0, 0, 100) for f in range(6)]])     # not centred
    d["EXP2"] = growing([8, 16, 24, 32, 40], 60)
    d["EXP3"] = growing([16, 32, 48, 64, 80], 60)
    for name in ("EFX0", "EFX1", "SMOK"):
        d[name] = growing([8, 12, 18, 24], 80)
    blue = [(8, 8), (12, 12), (16, 16), (20, 20), (6, 6), (4, 4)]
    flash = [centred(blue, f, 50) for f in range(4)]
    d["BLUE"] = (blue, [flash, flash] + one_step_anims(blue, [4, 5], 60))
    # bullet type -> size: 0-3 player shots, 4-6 missiles, 13 ground shot, the rest enemy shots
    bull = [(4, 10)] * 4 + [(4, 8)] * 3 + [(6, 6)] * 6 + [(8, 8)] + [(6, 6)] * 4
    d["BULL"] = (bull, one_step_anims(bull, range(18), 100))
    d["ARRW"] = ([(12, 12)], one_step_anims([(12, 12)], [0], 100))
    enemies = {"ENM0": 24, "ENM1": 24, "ENM2": 28, "ENM3": 32, "HELI": 32, "MINE": 16,
               "BUN0": 32, "BUN1": 32, "BUN2": 40, "BUN3": 40, "ROTT": 28, "SAMS": 32,
               "SAM2": 32, "CRIC": 24, "SILO": 40, "MECH": 40, "TANK": 32}
    sizes = dict((n, (s, s)) for n, s in enemies.items())
    sizes.update({"UFO_": (32, 24), "FACT": (128, 80), "CRAB": (128, 80),
                  "HAND": (96, 64), "SUB_": (48, 64)})
    for name, size in sizes.items():
        frames = [size, size]
        d[name] = (frames, [[centred(frames, 0, 200)], [centred(frames, 1, 60)]])
    return d


SPRITE_NAMES = ["HERO", "BULL", "GND0", "EXP2", "EXP3", "EFX0", "EFX1", "BLUE", "SMOK", "PWUP",
                "ARRW", "ENM0", "ENM1", "ENM2", "ENM3", "UFO_", "HELI", "MINE", "BUN0", "BUN1",
                "BUN2", "ROTT", "SAMS", "CRIC", "BUN3", "SILO", "MECH", "FACT", "SUB_", "HAND",
                "CRAB", "TANK", "LIF0", "GND1", "GND2", "SAM2", "HER1", "LIF1", "STAR", "STMP",
                "MENU"]
TWO_VARIANTS = ("ENM3", "HELI", "BUN0", "LIF0", "LIF1", "MENU")


def write_sprite(name, frames, anims):
    data = struct.pack(">h", len(frames))
    rects = []
    x = 0
    for w, h in frames:                       # frames left to right in the sheet
        rects.append((x, 0, w, h))
        data += struct.pack(">hhhh", x, 0, w, h)
        x += w
    data += struct.pack(">h", len(anims))
    for steps in anims:
        data += struct.pack(">h", len(steps))
        for step in steps:
            data += struct.pack(">hhhh", *step)
    write(name, data)
    sheet_h = max(h for w, h in frames)
    write(name + "0.png", png(x, sheet_h, rects, color_of(name)))
    if name in TWO_VARIANTS:
        write(name + "1.png", png(x, sheet_h, rects, color_of(name + "1")))


# ---------------------------------------------------------------- music

def silent_midi(seconds=4):
    ticks = 96 * 2 * seconds                  # 96 ticks per beat, 120 bpm
    vlq = bytes([0x80 | (ticks >> 7), ticks & 0x7F])   # ticks < 16384
    track = b"\x00\xff\x51\x03" + (500000).to_bytes(3, "big") + vlq + b"\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# ---------------------------------------------------------------- maps

COLUMNS, ROWS, END_ROWS = 6, 250, 8
AIR = {0: [3, 5, 11], 1: [5, 9, 14], 2: [3, 9, 11]}     # type 1 comes in groups
GROUND = {0: [6, 7, 16], 1: [8, 12, 18, 21], 2: [13, 15, 17, 21]}
BOSS = {0: 19, 1: 20, 2: 22}
# type 1 groups as (pattern, param): 0/2 -> five-unit formations, 1/3 -> a column of param-1 units
GROUPS = [(0, 1), (2, 2), (1, 4), (0, 3), (2, 4), (3, 5), (0, 5), (2, 1), (1, 3), (0, 2)]
XS = [40, 200, 120, 72, 168, 96, 144, 24, 216]
# modifier raw types: 23-25 power-up kinds 0-2, 26 medal, 27-29 laser
BONUSES = [26, 23, 24, 25, 27, 26, 28, 23, 29, 24, 25]
SPEED = 30


def event(raw, row, x, variant=0, pattern=0, delay=0, param=0):
    """row in 48-px rows, x in pixels; both stored in 32-unit cells."""
    return ((raw & 31) | (variant & 15) << 5 | (pattern & 3) << 9 | (delay & 255) << 11
            | (param & 8191) << 19 | (x * 32 // 48 & 511) << 32 | (row * 32 & 0x7FFFFF) << 41)


def make_events(level, bonus_counter):
    zone = level // 3
    air, ground = AIR[zone], GROUND[zone]
    count = 22 + 4 * level                    # later levels get more units
    events = []
    for i in range(count):
        row = 232 - i * 210 // (count - 1)    # rows 232 down to 22, highest first
        j = i // 4
        x = XS[i % len(XS)]
        if i == count // 2:                   # speed change mid-level, on a row of its own
            events.append(event(SPEED, row + 1, 120, param=70 + 4 * level))
        kind = i % 4
        if kind == 0:
            pattern, param = GROUPS[(j + level) % len(GROUPS)]
            events.append(event(0, row, x, pattern=pattern, param=param))
        elif kind == 2:
            events.append(event(ground[(j + level) % len(ground)] - 1, row, x))
        else:
            typ = air[(j * 2 + kind + level) % len(air)]
            events.append(event(typ - 1, row, x, pattern=(j + kind) % 4, delay=(i % 3) * 10))
        if i % 5 == 2 and i < count - 1:      # bonus folded into the unit just spawned
            events.append(event(BONUSES[bonus_counter % len(BONUSES)], row, x))
            bonus_counter += 1
        if kind == 2 and level >= 3:          # a second ground unit on the same row
            x2 = 216 if x < 120 else 24
            events.append(event(ground[(j + level + 1) % len(ground)] - 1, row, x2))
    if level % 3 == 2:
        events.append(event(BOSS[zone] - 1, 12, 120))
    return events, bonus_counter


def make_map(level, events):
    data = struct.pack(">HH", COLUMNS, ROWS)
    for row in range(ROWS):
        for col in range(COLUMNS):
            tile = 1 + (row // 12 + col + level) % 15
            if col == 0 and row < END_ROWS:
                tile = 0                      # marks the end of the map
            data += struct.pack(">b", tile)
    data += struct.pack(">H", len(events))
    for e in events:
        data += struct.pack(">Q", e)
    return data


def write_maps():
    maps = []
    bonus_counter = 0
    for level in range(9):
        events, bonus_counter = make_events(level, bonus_counter)
        maps.append(make_map(level, events))
    table = b""
    offset = 4 * 9
    for i, m in enumerate(maps):
        table += struct.pack(">i", offset - (4 * i + 4))   # skip from just after this int
        offset += len(m)
    write("MAPZ", table + b"".join(maps))


# ---------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    defs = sprite_defs()
    for name in SPRITE_NAMES:
        write_sprite(name, *defs[name])
    write("BACK0.png", png(200, 80, [(0, 0, 200, 80)], (40, 60, 160)))
    write("HIGH0.png", png(240, 320, [(0, 0, 240, 320)], (20, 30, 70)))
    write("END00.png", png(240, 320, [(0, 0, 240, 320)], (60, 20, 40)))
    for track in (1, 2, 3, 4, 7, 8, 9):
        write("%d.mid" % track, silent_midi())
    write_maps()


if __name__ == "__main__":
    main()
