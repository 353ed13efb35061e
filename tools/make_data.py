#!/usr/bin/env python3
"""Writes the data files the game reads into src/main/resources (run from the project root).

i    27 sound type bytes, the 545-short table (keys, frame groups, sounds, menus), 86 ints
p    palettes; g0..g9 the frame groups (blank placeholder art); s the sound files (none)
t0, t1, t3   the texts by group: a count byte, then (index byte, UTF text) per text
d0   the data blob: name-entry letters, scenery tables, jump animation frames, colour pairs
"""
import os
import struct

OUT = os.path.join("src", "main", "resources")


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def shorts(values):
    return b"".join(struct.pack(">h", v) for v in values)


def ints(values):
    return b"".join(struct.pack(">i", v) for v in values)


# ---- frames: group of each frame id, size, and the transformed copies the code draws
GROUPS = {1: list(range(1, 6)) + [9, 10, 184], 3: list(range(49, 75)), 4: list(range(75, 91)),
          5: list(range(95, 124)), 6: list(range(124, 134)), 9: list(range(210, 215))}
SIZES = {0: (120, 28)}
SIZES.update({i: (31, 31) for i in range(14, 19)})
SIZES.update({i: (12, 12) for i in range(19, 35)})
SIZES.update({i: (7, 11) for i in range(36, 46)})
SIZES.update({46: (4, 11), 47: (12, 11), 48: (9, 11)})
TRANSFORMS = {35: [4], 76: [4, 5, 2], 89: [4, 2, 5], 167: [4], 168: [4]}


# The digit font (frames 36-45, then '.', 'm' and 'p') is drawn as plain 5 x 7 glyphs in palette
# entry 1, so that results and scores can be read; the other frames are blank but for the cues.
GLYPHS = {36 + d: rows for d, rows in enumerate([
    "01110 10001 10011 10101 11001 10001 01110", "00100 01100 00100 00100 00100 00100 01110",
    "01110 10001 00001 00010 00100 01000 11111", "11111 00010 00100 00010 00001 10001 01110",
    "00010 00110 01010 10010 11111 00010 00010", "11111 10000 11110 00001 00001 10001 01110",
    "00110 01000 10000 11110 10001 10001 01110", "11111 00001 00010 00100 01000 01000 01000",
    "01110 10001 10001 01110 10001 10001 01110", "01110 10001 10001 01111 00001 00010 01100"])}
GLYPHS.update({46: "00 00 00 00 00 11 11", 47: "0000000000 0000000000 1101100000 1010100000 1010100000 1010100000 1010100000",
               48: "00000 00000 11110 10001 11110 10000 10000"})


# The cues the events are played by are plain squares in palette entry 2: the hammer's lights,
# pointer and ratings (172-178, 198) and the left/right tap prompts (167-171).
CUES = set(range(167, 179)) | {198}


def pixels(frame, w, h):
    if frame in CUES:
        return bytes([2]) * (w * h)
    rows = GLYPHS.get(frame)
    if rows is None:
        return bytes(w * h)
    data = bytearray(w * h)
    for y, row in enumerate(rows.split()):
        for x, bit in enumerate(row):
            if bit == "1" and x + 1 < w:
                data[(y + 2) * w + x + 1] = 1
    return bytes(data)


def frame_groups():
    group_of = {f: g for g, frames in GROUPS.items() for f in frames}
    bounds, base, files, slot = [], [0] * 215, {}, 0
    for g in range(10):
        bounds.append(slot)
        data = b""
        for f in range(215):
            if group_of.get(f, 0) != g:
                continue
            base[f] = slot
            w, h = SIZES.get(f, (8, 8))
            t = TRANSFORMS.get(f, [])
            # palette 0 (pixel 0 is transparent), the pixels, then the transform list
            data += struct.pack(">HHB", w, h, 0) + pixels(f, w, h) + bytes([len(t)] + t)
            slot += 1 + len(t)
        files["g%d" % g] = data
    bounds.append(slot)
    assert slot <= 227
    return bounds, base, files


# ---- menus: (type, title, fields...) by menu id; items: (kind, flagA, flagB, label)
# kinds: 0 action (handleAction), 1 open menu flagA, 2 back, 3 action asked first (labelFor),
# 4 on/off of settings[flagA], 5 level bar of flagA
MENUS = {0: [0, 2, 6, 0, 1, 2, 3, 4, 5], 1: [0, 6, 4, 9, 6, 7, 8], 2: [0, 7, 5, 10, 13, 14, 15, 16],
         3: [1, 10, 1, 63], 4: [1, 16, 1, 71], 5: [1, 44, 1, 48], 6: [1, 45, 1, 49],
         7: [1, 46, 1, 50], 8: [1, 47, 1, 51], 10: [0, 39, 4, 30, 31, 32, 33],
         11: [0, 38, 3, 23, 24, 25], 12: [2, 5], 13: [3, 59, 6, 0, 28],
         14: [0, 41, 4, 19, 20, 21, 22], 15: [0, 62, 4, 27, 3, 4, 11], 17: [2, 60], 18: [2, 14]}
SAME_AS = {9: 3, 16: 15}
ITEMS = [(0, 0, 2, 3), (1, 11, 0, 4), (1, 12, 0, 5), (1, 1, 0, 6), (1, 2, 0, 7), (1, 3, 0, 10),
         (5, 0, 0, 15), (3, 0, 0, 13), (1, 18, 0, 14), (4, 0, 0, 11), (1, 4, 0, 16), (0, 0, 0, 33),
         (2, 0, 0, 66), (1, 5, 0, 44), (1, 6, 0, 45), (1, 7, 0, 46), (1, 8, 0, 47), (0, 0, 2, 92),
         (0, 0, 2, 92), (0, 0, 0, 44), (0, 0, 0, 45), (0, 0, 0, 46), (0, 0, 0, 47), (0, 0, 0, 18),
         (0, 0, 0, 19), (0, 0, 0, 22), (0, 0, 0, 12), (2, 0, 0, 26), (0, 0, 0, 55), (0, 0, 2, 92),
         (0, 0, 0, 34), (0, 0, 1, 35), (0, 0, 1, 36), (0, 0, 2, 37)]


def table():
    ft = [0] * 545
    # keys as code + 50: soft keys 44 (left) 43 (right), fire 45, up 49, down 48, left 47,
    # right 46, digits 98..107
    ft[4:8] = [44, 45, 103, 0]           # continue / skip / retry
    ft[10:15] = [44, 45, 103, 0, 0]      # select
    ft[21:24] = [45, 103, 0]             # action in the events
    ft[24:32] = [47, 102, 46, 104, 49, 100, 48, 106]   # left, right, up, down
    bounds, base, groups = frame_groups()
    ft[38:49] = bounds
    ft[49:264] = base
    ft[264:268] = [1, 26, 0, 1]          # sound groups: file counts and first files
    entries, pos = [], {}
    for m in sorted(MENUS):
        pos[m] = len(entries)
        entries += MENUS[m]
    for m, other in SAME_AS.items():
        pos[m] = pos[other]
    assert len(entries) <= 95
    ft[295:295 + len(entries)] = entries
    ft[390:409] = [pos[m] for m in range(19)]
    for i, item in enumerate(ITEMS):
        ft[409 + 4 * i:413 + 4 * i] = item
    return ft, groups


TEXTS = {
    0: "False start!", 1: "Second false start: disqualified!", 2: "Main menu", 3: "Continue",
    4: "Play", 5: "High scores", 6: "Options", 7: "Help", 8: "Human players: %1",
    9: "Computer %1", 10: "About", 11: "Sound", 12: "Start", 13: "Reset high scores",
    14: "Credits", 15: "Volume", 16: "Controls", 17: "Exit", 18: "Championship",
    19: "Single event", 20: "This will delete the saved game. Continue?",
    21: "Reset all high scores?", 22: "Training", 23: "%3.%2.%1", 24: "Yes", 25: "No",
    26: "Resume", 27: "Select", 28: "Change", 29: "Exit", 30: "Back", 31: "On", 32: "Off",
    33: "Quit to main menu", 34: "Level 1", 35: "Level 2", 36: "Level 3", 37: "Level 4",
    38: "Game mode", 39: "Level", 40: "Loading", 41: "Select event", 42: "Version 1.0",
    43: "Championship", 44: "100 m", 45: "Hammer throw", 46: "Triple jump", 47: "Javelin",
    48: "Wait for the gun, then tap the side, LEFT or RIGHT, that the prompt shows, as fast as "
        "you can. A start before the gun is a false start; the second one disqualifies.",
    49: "The hammer turns five times. Press FIRE each time the pointer reaches a light; the "
        "better the timing, the faster the throw. Press FIRE once more during the flight.",
    50: "Tap the side, LEFT or RIGHT, that the prompt shows to run up. At the board press FIRE "
        "to jump, then press FIRE at each landing mark.",
    51: "Tap the side, LEFT or RIGHT, that the prompt shows to run up. Hold UP or DOWN to keep "
        "the angle in range and press FIRE to throw before the line.",
    52: "%1.%2m", 53: "%1.%2", 54: "%1. %2", 55: "Continue", 56: "OK", 57: "Delete",
    58: "Menu", 59: "Players", 60: "Player colours", 61: "Menu", 62: "Paused",
    63: "A sports game in four events for one to six players.", 64: "Retry",
    65: "Information", 66: "Back", 67: "Standings", 68: "Final standings",
    69: "Training finished", 70: "Retry",
    71: "2 4 6 8 or the arrows: move\n5 or FIRE: action\nLeft soft key: select\n"
        "Right soft key: back, pause", 72: "Skip", 73: "Turn the sound on?", 74: "Round %1",
    75: "Results", 76: "High scores", 77: "Credits\n\nProgramming\nGraphics\nSound\n\nThanks for playing",
    78: "%1\nRecord: %2\n%3\n%4", 79: "100 m", 80: "Hammer throw", 81: "Triple jump",
    82: "Javelin", 83: "Get ready!", 84: "%1, attempt %2", 85: "%1, get ready!", 86: "Hints",
    87: "New record!", 88: "Level 2 is open!", 89: "Level 3 is open!", 90: "Level 4 is open!",
    91: "Well done!", 92: "-", 93: "Skip"}
SPRINT = [0, 1]
SESSION = [52, 53, 58, 61, 64, 65, 67, 68, 69, 70, 72, 74, 75, 76] + list(range(78, 92))


def text_group(indexes):
    return bytes([len(indexes)]) + b"".join(bytes([i]) + utf(TEXTS[i]) for i in indexes)


def pairs(rows):
    return ints([v for row in rows for v in row])


def ground(count, far, near, colours):
    """count (depth, colour) pairs from far to near, the colours repeating."""
    return [(far - (far - near) * i // (count - 1), colours[i % len(colours)]) for i in range(count)]


def blob():
    letters = " 0" + ".,?!'\"-()@/:_+&" + "ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9"
    data = letters.encode("latin-1") + bytes([0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51])
    grass = [0x3C8C3C, 0x47A047]
    data += pairs(ground(48, 24000, 400, grass))                       # 62: hammer ground
    data += ints([0, 1, 2, 3, 4, 4, 3, 2, 1, 0, 0])                     # 446: wire x offsets
    data += pairs(ground(21, 24000, 400, [0xEA4343, 0xB53538] + grass))  # 490: javelin ground
    data += pairs(ground(52, 24000, 400, [0xC8553C] + grass))           # 658: sprint track
    data += pairs(ground(43, 24000, 400, [0xC8553C] + grass))           # 1074: run-up
    data += pairs([(r << 16, 0x47A047 if r < 150 else 0xE0C080) for r in range(90, 210, 8)] + [(208 << 16, 0xE0C080)])  # 1418
    data += pairs([(r << 16, 0xFFFFFF if i % 2 else 0xE0C080) for i, r in enumerate(range(100, 208, 8))])  # 1546
    data += ints([124 + i % 10 for i in range(25)])                     # 1658: jump frames
    data += pairs(ground(43, 24000, 400, grass))                        # 1758: ceremony ground
    data += ints([0] * 18)                                              # 2102: colour pairs
    assert len(data) == 2174, len(data)
    return data


def main():
    ft, groups = table()
    files = {"i": bytes(27) + shorts(ft) + ints([0] * 86),
             "p": bytes([1, 3]) + struct.pack(">hh", 0, -2048),   # black, red
             "s": b"",
             "t0": text_group(SPRINT),
             "t1": text_group([i for i in range(94) if i not in SPRINT + SESSION]),
             "t3": text_group(SESSION),
             "d0": blob()}
    files.update(groups)
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
