#!/usr/bin/env python3
"""Writes every file the 240x300 program loads into src/main/resources/, in the binary layout
its loaders read, then reads the files back and checks them.

Run from anywhere:  python3 tools/make_resources.py

What it makes (loader in brackets):
- en.str                     string table, version 2         (ResourceLoader.loadStrings)
- *.obj and their *.png      sprite groups and fonts          (ResourceLoader.loadGroup/loadImage)
- *.anm3                     layered animations, version 41   (Animation.loadMap)
- geoLevel.geo               objects of the five floors      (ResourceLoader.loadFrameData)
- floor1.pass                walk grid of the five floors     (ResourceLoader.loadImageInfo)
- 1flor.dmp2 .. 5flor.dmp2   tile maps, with tiles1..5.png    (Camera.loadMap)
- logos, cover.png, paytables, card backs                     (ResourceLoader.loadImage)
- mmenu.mid, win1.mid        smallest valid MIDI files        (Audio.load)

All art is a blank placeholder: every image file is one plain opaque colour (a different colour
per file, so the layout shows), just large enough for every frame the .obj gives it. Frame
rectangles are sized for the 240x300 screen. Standard library only.
"""
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')

written = {}  # file name -> bytes


def put(name, data):
    written[name] = data


# ---------------------------------------------------------------------------------------------
# Binary helpers (the loaders read little-endian ints/shorts and strings as int32 length + bytes)

def i32(v):
    return struct.pack('<i', v)


def i16(v):
    return struct.pack('<h', v)


def lstr(s):
    b = s.encode('ascii')
    return i32(len(b)) + b


def colour(name):
    c = zlib.crc32(name.encode('ascii'))
    return (60 + (c & 0xff) % 160, 60 + (c >> 8 & 0xff) % 160, 60 + (c >> 16 & 0xff) % 160)


def png(w, h, rgb):
    """A w x h image of one opaque colour: 8-bit palette with a single entry."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' * (w + 1)) * h
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb))
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


def image(name, w, h):
    put(name, png(max(1, w), max(1, h), colour(name)))


# ---------------------------------------------------------------------------------------------
# Sprite groups (.obj): header string, sprite count, per sprite its image name and its frames
# (index, x, y, width, height). Each image is written to cover all of its frames.

def pack(sizes, top=0, width=240):
    """Places frames {index: (w, h)} on shelves, in index order, starting at y = top."""
    frames, x, y, shelf = {}, 0, top, 0
    for index in sorted(sizes):
        w, h = sizes[index]
        if x + w > width and x > 0:
            x, y, shelf = 0, y + shelf, 0
        frames[index] = (x, y, w, h)
        x += w
        shelf = max(shelf, h)
    return frames


sheets = {}  # group -> {sprite: frames}


def group(name, sprites):
    sheets[name] = dict(sprites)
    data = lstr(name) + i32(len(sprites))
    for sprite, frames in sprites:
        data += lstr(sprite) + i32(len(frames))
        for index in sorted(frames):
            data += i32(index) + b''.join(i32(v) for v in frames[index])
        image(sprite, max(x + w for x, y, w, h in frames.values()),
              max(y + h for x, y, w, h in frames.values()))
    put(name, data)


# interface.png: soft keys 1, 10, 94, 95 (GameSystem.paint, DialogMenu), HUD panels 7 (charm) and
# 8 (money) (GameScreen), title selector 46 cap, 51 strip, 52/53 side arrows (Dialog), and the
# frames interface.anm3 draws: 2 roll, 3 touch marker, 4 target ring, 5 side arrow, 6 up/down
# arrow, 9 sparkle.
INTERFACE = {1: (20, 20), 10: (20, 20), 94: (20, 20), 95: (20, 20), 7: (100, 20), 8: (100, 20),
             46: (10, 24), 51: (8, 24), 52: (10, 16), 53: (10, 16),
             2: (6, 12), 3: (12, 8), 4: (30, 8), 5: (10, 14), 6: (14, 10), 9: (8, 8)}
# icons1.png: 18 menu cell (its height is the cell size), 57 header cap, 58 header tile (its
# height is the header height) (GameScreen.paintChoiceMenu), and for icons.anm3: 1 action icon,
# 2 status mark, 3 cursor bar, 4 icon over a guest's head.
ICONS = {18: (24, 24), 57: (4, 16), 58: (8, 16), 1: (20, 20), 2: (8, 8), 3: (24, 3), 4: (14, 14)}
# notebook.png: 1 page head (its width is the page width), 2 page foot (NotebookScreen).
NOTEBOOK = {1: (240, 24), 2: (240, 22)}
# menu_3.png (NotebookScreen): 1/2 row caps, 7/8 row tiles (row height), 3-6 scroll arrows,
# 9 scroll strip, 10 row arrows, 11 option arrows, 12-16 thumbnail frame, 17/18 check marks,
# 19/21 detail row tiles, 22/23 detail row caps.
MENU3 = {1: (4, 20), 2: (4, 20), 3: (10, 6), 4: (10, 6), 5: (10, 6), 6: (10, 6), 7: (8, 20),
         8: (8, 20), 9: (40, 26), 10: (6, 10), 11: (6, 10), 12: (4, 8), 13: (8, 4), 14: (8, 4),
         15: (4, 4), 16: (4, 4), 17: (16, 16), 18: (16, 16), 19: (8, 20), 21: (8, 20),
         22: (4, 20), 23: (4, 20)}
# dialog.obj (DialogMenu): dialog.png 16 line marker, 25 bar cap, 26 bar tile (bar height),
# 54/58 scroll arrows; face.png portraits 1-30 (Actor.getPortrait gives 1..30);
# actions.png option icons used by SlotMachine and BlackjackScreen.
DIALOG = {16: (6, 6), 25: (6, 20), 26: (8, 20), 54: (24, 12), 58: (24, 12)}
FACES = dict((i, (36, 44)) for i in range(1, 31))
ACTIONS = dict((i, (40, 40)) for i in (62, 63, 68, 80, 81, 82, 83, 84))

group('interface.obj', [('interface.png', pack(INTERFACE))])
group('icons.obj', [('icons1.png', pack(ICONS))])
group('notebook.obj', [('notebook.png', pack(NOTEBOOK))])
group('notebook2.obj', [('menu_3.png', pack(MENU3))])
group('dialog.obj', [('dialog.png', pack(DIALOG)), ('face.png', pack(FACES)),
                     ('actions.png', pack(ACTIONS))])

# Fonts (TextMeasurer): one frame per glyph index TextMeasurer.glyphIndex can return, up to 290.
# Glyph '4' (285) is full height: its height is the line height. Width is the advance.
GLYPHS_UPPER = list(range(1, 34)) + list(range(81, 107)) + list(range(141, 185)) + list(range(191, 235))
GLYPHS_LOWER = list(range(41, 74)) + list(range(111, 137))
GLYPHS_PUNCT = list(range(241, 274))
GLYPHS_DIGIT = list(range(281, 291))
FONTS = {'font_menu1': (6, 10), 'font_dig_1': (7, 12), 'font_dig_2': (7, 12), 'font_dig_3': (7, 12)}
for font, (w, h) in sorted(FONTS.items()):
    sizes = {}
    for i in GLYPHS_UPPER + GLYPHS_DIGIT:
        sizes[i] = (w, h)
    for i in GLYPHS_LOWER:
        sizes[i] = (w, h - 3)
    for i in GLYPHS_PUNCT:
        sizes[i] = (3, h // 2)
    group(font + '.obj', [(font + '.png', pack(sizes, width=32 * w))])

# card_commom.png (BlackjackScreen): its layout frames sit where they show on screen with panel
# 42 at (0, 170): 52 dealer cards, 55 table cards, 53 deck, 54 player cards, 57/58 bet and pot
# boxes, 51 bet bar, 50 button row. Drawn parts go below y 300: 38/39 button, 41/47 box cap and
# tile, 48/49 bar cap and tile, 29/30 card face and back, ranks 1-24, 31, 32, suits 25-28.
CARDS = {42: (0, 170, 240, 130), 52: (40, 12, 160, 40), 55: (40, 62, 160, 40),
         53: (200, 12, 30, 40), 54: (8, 176, 160, 40), 57: (172, 178, 64, 16),
         58: (172, 198, 64, 16), 51: (8, 222, 224, 16), 50: (4, 244, 232, 24)}
CARD_PARTS = {38: (44, 24), 39: (44, 24), 41: (4, 16), 47: (8, 16), 48: (4, 16), 49: (8, 16),
              29: (30, 40), 30: (30, 40)}
for i in list(range(1, 25)) + [31, 32]:
    CARD_PARTS[i] = (10, 12)
for i in range(25, 29):
    CARD_PARTS[i] = (10, 10)
CARDS.update(pack(CARD_PARTS, top=300))
group('card_commom.obj', [('card_commom.png', CARDS)])


# Slot machines (SlotMachine.initLayout): slotmashine{v}.png frames are both the drawn parts and
# the layout. 7 top panel (24 high), 21 title, 6 machine body drawn at y 24, 1 reel window,
# 23-25 / 26-28 left / right payline marks per row, 12 and 11 the two lamps, 10 bet box,
# 16 and 17 only give heights (body, overlap), 8 bottom panel with 9 money box and 15/14/13 the
# three buttons, 5 fill below it and timer bar, 31-34 and 37-40 lamp spots. No 45 (no side bar).
def slot_main(v):
    reels, w = (5, 40) if v == 2 else (3, 48)
    left = (240 - (reels * w + (reels - 1) * 3)) // 2
    lx, rx = left - 11, left + reels * w + (reels - 1) * 3 + 3
    f = {7: (0, 0, 240, 24), 21: (60, 2, 120, 20), 32: (4, 8, 8, 8), 34: (228, 8, 8, 8),
         6: (0, 30, 240, 170), 1: (left, 40, w, 102),
         23: (lx, 51, 8, 8), 24: (lx, 84, 8, 8), 25: (lx, 117, 8, 8),
         26: (rx, 51, 8, 8), 27: (rx, 84, 8, 8), 28: (rx, 117, 8, 8),
         12: (10, 150, 40, 20), 11: (60, 150, 40, 20), 10: (150, 150, 80, 20),
         31: (20, 178, 8, 8), 33: (212, 178, 8, 8),
         37: (4, 34, 8, 8), 38: (228, 34, 8, 8), 39: (4, 186, 8, 8), 40: (228, 186, 8, 8),
         16: (0, 30, 240, 170), 17: (0, 198, 240, 2),
         8: (0, 220, 240, 80), 9: (10, 226, 220, 18),
         15: (10, 250, 60, 24), 14: (90, 250, 60, 24), 13: (170, 250, 60, 24),
         5: (0, 300, 240, 14)}
    return f


def slot_roll(v):
    # 1: reel window (its height sets the row gap), 2: rolling strip (slot_anm{v}.anm3 "roll"),
    # reel symbols of reelStrips[v].
    w = 40 if v == 2 else 48
    symbols = [4, 7, 11, 14, 17, 20] + ([] if v == 1 else [23, 26, 29, 32])
    sizes = {1: (w, 102), 2: (w - 8 if v != 2 else w - 6, 96)}
    for s in symbols:
        sizes[s] = (w - 8 if v != 2 else w - 6, 30)
    return pack(sizes)


SLOT_ANM = {2: (40, 20), 10: (60, 24), 11: (60, 24), 12: (60, 24), 13: (60, 24), 14: (60, 24),
            15: (60, 24), 34: (8, 8), 62: (60, 24), 63: (60, 24), 64: (60, 24)}
for v in (1, 2, 3):
    group('slotmashine%d.obj' % v, [('slotmashine%d.png' % v, slot_main(v)),
                                   ('slot_roll%d.png' % v, slot_roll(v)),
                                   ('slot_anm%d.png' % v, pack(SLOT_ANM))])

# Effects drawn by animations: slot_eff{v}.png (1 lamp, 2 title) and sm_common.png (1 marker,
# 3 win banner, 4 coin, 5/9 gauge border, 6 side arrow, 7 up/down arrow, 8 cursor).
EFF = {1: (10, 10), 2: (120, 16)}
SM_COMMON = {1: (8, 8), 3: (100, 20), 4: (6, 6), 5: (34, 2), 9: (2, 34), 6: (6, 10),
             7: (10, 6), 8: (8, 3)}
group('effects.obj', [('slot_eff1.png', pack(EFF)), ('slot_eff2.png', pack(EFF)),
                      ('slot_eff3.png', pack(EFF)), ('sm_common.png', pack(SM_COMMON))])

# People: the player (pers1) and the 36 guest types (Actor.animNames), one sprite each with one
# body frame. Seated kinds (Actor.getBodyHeight 45) are short.
ANIM_NAMES = ['protection', 'man_bablo', 'man_glas', 'npc_task1', 'man_rai', 'girl1',
              'girl_alcohol1', 'girlstol1', 'girl_foto1', 'girl2', 'girlstol2', 'girl3', 'girl_4',
              'girl_5', 'girlstol3', 'girlstol4', 'girlstol5', 'girl_alcohol', 'man_roy',
              'npc_cart', 'girl_d1', 'man_kart', 'man_ara', 'girl_alcohol2', 'girl_foto9',
              'girl_foto2', 'girl_foto4', 'man_kart2', 'man_toy', 'man_gr', 'npc_ng', 'girl_foto3',
              'man_ded', 'girl_alcohol3', 'girl_foto5', 'npc_tolst1']  # guest types 1..36
SEATED = (8, 11, 15, 16, 17, 22, 28)
BODY = {'pers1': (22, 64)}
for t, n in enumerate(ANIM_NAMES, 1):
    BODY[n] = (28, 44) if t in SEATED else (24, 70)
group('persons.obj', [(n + '.png', {1: (0, 0) + BODY[n]}) for n in ['pers1'] + ANIM_NAMES])

# Card opponents (Actor.getCardEnemyName), drawn above the table.
ENEMIES = [1, 2, 3, 4, 5, 7, 8, 10, 11, 12, 14, 15]
group('card_enemy.obj', [('card_enemy%d.png' % n, {1: (0, 0, 50, 60)}) for n in ENEMIES])


# ---------------------------------------------------------------------------------------------
# Animations (.anm3, Animation.readMapData), version 41 (no flip block). Each section is one
# layer; its entries are type 1 (draw a frame of the header sheet) or type 2 (a named marker,
# not drawn). Every entry has one key per track (a constant offset) and is visible in every
# column. 16-bit tracks (wrapX = 1). Type 3 (nested) is never used: its label table is empty.

def layer(name, columns, entries):
    tile, offsets, pairs, vis = b'', [], [], b''
    row = ((columns + 1) >> 3) + 1
    for kind, value, x, y in entries:
        offsets.append(len(tile))
        if kind == 'f':
            tile += bytes([1, value >> 8, value & 0xff, 0, 0, 0, 0, 0])
            bits = bytearray(row)
            for c in range(columns + 1):
                bits[c >> 3] |= 0x80 >> (c & 7)
            vis += bytes(bits)
        else:
            label = value.encode('ascii')
            tile += bytes([2, 0, 0, 0, 0, 0, 0, len(label)]) + label
            vis += bytes(row)
        for v in (x, y):
            pairs.append(len(tile))
            tile += b'\x01' + struct.pack('>hh', 0, v)
    return (lstr(name) + i16(columns) + b'\xff' + b'\x01'
            + i32(len(tile)) + tile
            + i32(len(offsets)) + b''.join(i16(o) for o in offsets)
            + i32(len(vis)) + vis
            + i32(len(pairs)) + b''.join(i16(p) for p in pairs))


anims = {}  # file -> (group, sprite, {section: entries})


def anim(name, grp, sprite, sections, columns=9):
    anims[name] = (grp, sprite, dict((s, e) for s, e, c in sections))
    put(name, i32(41) + lstr(grp) + lstr(sprite) + bytes([len(sections)])
        + b''.join(layer(s, c if c is not None else columns, e) for s, e, c in sections))


def frame(index, x, y):
    return ('f', index, x, y)


def one(section, index, x, y, columns=None):
    return (section, [frame(index, x, y)], columns)


# interface.anm3 (GameScreen.paint).
anim('interface.anm3', 'interface.obj', 'interface.png', [
    one('5', 3, -6, -10), one('vid', 4, -15, -4), one('roll', 2, -3, -6),
    one('arrow_r', 5, -10, -7), one('arrow_u', 6, -7, 0), one('arrow_d', 6, -7, -10),
    one('zvezda', 9, -4, -4)])

# icons.anm3 (GameScreen.paintChoiceMenu, Actor.draw): "pad" draws nothing under the icons,
# action ids and "12" (close) draw the action icon, "13"/"37"/"38" a status mark, "23" the cursor
# bar, and "2", "22", "27", "28", "31" an icon over a guest's head (the action ids 6, 8, 9, 10, 36
# also serve as head icons).
ACTION_IDS = [6, 7, 8, 9, 10, 14, 15, 16, 18, 20, 24, 26, 29, 30, 32, 33, 34, 35, 36]
HEAD_ICONS = [2, 22, 27, 28, 31]
anim('icons.anm3', 'icons.obj', 'icons1.png',
     [('pad', [], None), one('12', 1, -10, -10), one('23', 3, -12, 13)]
     + [one(str(i), 1, -10, -10) for i in ACTION_IDS]
     + [one(str(i), 2, 4, 4) for i in (13, 37, 38)]
     + [one(str(i), 4, -7, -7) for i in HEAD_ICONS])

# People (Actor): walking and standing loop (columns 7), one-off moves run a second (columns 19).
PERSON_LOOPS = ['stand_d', 'stand_u', 'stand_r', 'go_d', 'go_u', 'go_r']
PERSON_MOVES = ['happy', 'sad', 'dance', 'drink', 'smoke']


def person(name, moves):
    w, h = BODY[name]
    anim(name + '.anm3', 'persons.obj', name + '.png',
         [one(s, 1, -(w // 2), -h, 7) for s in PERSON_LOOPS]
         + [one(s, 1, -(w // 2), -h - 4, 19) for s in moves])


person('pers1', ['dance', 'drink'])
for t, n in enumerate(ANIM_NAMES, 1):
    person(n, PERSON_MOVES + (['hand', 'radio'] if t == 1 else []))

# dialog.anm3 (DialogMenu.load): no section is asked for; no sheet, no layer.
anim('dialog.anm3', '', '', [])

# sm_common.anm3 (Creature, SlotMachine, BlackjackScreen). "6" is the gauge border drawn at
# (240, 0) with markers CENTER, LOCATOR, LEFT giving the gauge centre (219, 19) and radius 15.
anim('sm_common.anm3', 'effects.obj', 'sm_common.png', [
    one('2', 1, -4, -4), one('3', 1, -4, -4), one('4', 3, -50, 4), one('5', 4, -3, -3),
    ('6', [frame(5, -38, 2), frame(5, -38, 34), frame(9, -38, 2), frame(9, -6, 2),
           ('m', 'CENTER', -21, 19), ('m', 'LOCATOR', 0, 0), ('m', 'LEFT', -36, 19)], None),
    one('7', 6, 1, -5), one('8', 7, -5, -7), one('9', 7, -5, 1), one('10', 8, -4, 8)])

# slot_eff{v}.anm3 (SlotMachine.drawButtons/drawTitle): lamps and the title; every file holds
# all the sections any machine asks for. slot_anm{v}.anm3: "roll", the spinning reel.
for v in (1, 2, 3):
    anim('slot_eff%d.anm3' % v, 'effects.obj', 'slot_eff%d.png' % v,
         [one(s, 1, -5, -5) for s in ('1', '2', '4', '8', '9')] + [one('14', 2, -60, -8)])
    anim('slot_anm%d.anm3' % v, 'slotmashine%d.obj' % v, 'slot_roll%d.png' % v,
         [one('roll', 2, 0, 0)])

# card_commom.anm3 (BlackjackScreen): "2" the deck (a card back at the deck centre), "1" the
# card flip (a card face, a quarter second).
anim('card_commom.anm3', 'card_commom.obj', 'card_commom.png',
     [one('2', 30, -15, -20), one('1', 29, -15, -20, 5)])

# card_enemy{n}.anm3 (BlackjackScreen): "4" idle, "2", "5", "6" reactions (the body jumps).
for n in ENEMIES:
    anim('card_enemy%d.anm3' % n, 'card_enemy.obj', 'card_enemy%d.png' % n,
         [one('4', 1, -25, -60, 19), one('2', 1, -25, -64, 19), one('5', 1, -25, -66, 19),
          one('6', 1, -25, -62, 19)])


# ---------------------------------------------------------------------------------------------
# Plain images

for i in range(4):
    image('logo_thq%d.png' % i, 160, 100)      # GameSystem.loadLogo
image('cover.png', 240, 300)                    # GameSystem title background
for v in (1, 2, 3):
    image('sm_combination%d.png' % v, 200, 150)  # SlotMachine paytable
# Card backs: GameScreen names card_back{floor+1}.jpg (never loaded today). loadImage opens the
# .jpg name first and, when it is missing, its .png twin; PNG data goes under the .png name.
for f in range(1, 6):
    image('card_back%d.png' % f, 30, 40)


# ---------------------------------------------------------------------------------------------
# Sounds: a MIDI header (format 0, one track, 96 ticks per quarter) and one track holding only
# the end-of-track event.
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
put('mmenu.mid', MIDI)
put('win1.mid', MIDI)


# ---------------------------------------------------------------------------------------------
# Floors. Each floor is 30 x 29 cells of 16 px (480 x 464). Cells of the outer ring, of the wall
# above the slot machines and under them are blocked. geoLevel.geo holds the spawn point ("2"),
# waypoints for walking guests ("12_n"), slot machines ("1_type_index_tier", shape 3 with half
# sizes 24 x 24) and guests ("100_type_index_name"). Every floor has the floor manager 100_1_0,
# the money lender (type 2) and every guest type GameScreen.startFloor sets up on that floor, with
# the indexes its quests and card games look for.
CELL, COLS, ROWS = 16, 30, 29
TOP = 80                         # wall (y 0..80) above the machines: a machine's body (75 px high,
                                 # Actor.getBodyHeight) and the touch marker over it fall on the
                                 # map, below the HUD (20 px)
SLOT_X = (96, 240, 384)          # machine centres; footprint = the 2 x 2 cells at y 96..128
SLOT_Y = TOP + 40                # box 48 x 48: the player touches it from below (y 132..148)
GUEST_X = (56, 136, 216, 296, 376, 440)
GUEST_Y = (200, 280, 360)
SPAWN = (248, 424)
WAYPOINTS = [(2, 10), (10, 10), (20, 10), (27, 10), (5, 15), (16, 15), (25, 15), (2, 20), (11, 20),
             (21, 20), (27, 20), (6, 25), (17, 25), (26, 25)]

# (type, index) per floor; slots as (machine type, index)
FLOORS = [
    {'slots': [(1, 0), (2, 0), (3, 0)],
     'guests': [(1, 0), (2, 0), (3, 0), (4, 0), (5, 0), (6, 0), (7, 0), (8, 0), (9, 0)]},
    {'slots': [(1, 0), (2, 2), (3, 0)],
     'guests': [(1, 0), (1, 3), (2, 0), (4, 0), (10, 0), (11, 0), (18, 0), (19, 0), (20, 0),
                (21, 0)]},
    {'slots': [(1, 0), (2, 0), (3, 0)],
     'guests': [(1, 0), (2, 0), (4, 0), (9, 0), (12, 0), (12, 1), (12, 2), (15, 0), (22, 0),
                (23, 0), (24, 0)]},
    {'slots': [(1, 0), (2, 0), (3, 0)],
     'guests': [(1, 0), (2, 0), (4, 0), (13, 0), (16, 0), (25, 0), (26, 0), (27, 0), (28, 0),
                (29, 0)]},
    {'slots': [(1, 3), (2, 0), (3, 0)],
     'guests': [(1, 0), (2, 0), (4, 0), (14, 0), (17, 0), (17, 1), (17, 2), (30, 0), (31, 0),
                (32, 0), (32, 1), (33, 0), (34, 0), (35, 0), (36, 0)]},
]
# Name = string 230 + n: n = type - 1 for the first guest of a type, extra ones below.
EXTRA_NAMES = {(1, 3): 36, (12, 1): 37, (12, 2): 38, (17, 1): 39, (17, 2): 40, (32, 1): 41}


def blocked_cells(f):
    cells = set()
    for c in range(COLS):
        for r in range(TOP // CELL):
            cells.add((c, r))
        cells.add((c, ROWS - 1))
    for r in range(ROWS):
        cells.add((0, r))
        cells.add((COLS - 1, r))
    for x in SLOT_X:
        for c in (x // CELL - 1, x // CELL):
            for r in (SLOT_Y // CELL - 1, SLOT_Y // CELL):
                cells.add((c, r))
    return cells


geo = i32(len(FLOORS))
passes = i32(1) + i32(len(FLOORS))
for f, floor in enumerate(FLOORS):
    entries = [i32(1) + lstr('2') + i32(SPAWN[0]) + i32(SPAWN[1])]
    for n, (c, r) in enumerate(WAYPOINTS):
        entries.append(i32(1) + lstr('12_%d' % n) + i32(c * CELL + 8) + i32(r * CELL + 8))
    for (kind, index), x in zip(floor['slots'], SLOT_X):
        entries.append(i32(3) + lstr('1_%d_%d_%d' % (kind, index, kind - 1)) + i32(x) + i32(SLOT_Y)
                       + i32(24) + i32(24))
    for i, (kind, index) in enumerate(floor['guests']):
        name = EXTRA_NAMES.get((kind, index), kind - 1)
        x, y = GUEST_X[i % len(GUEST_X)], GUEST_Y[i // len(GUEST_X)]
        entries.append(i32(1) + lstr('100_%d_%d_%d' % (kind, index, name)) + i32(x) + i32(y))
    geo += lstr('floor%d' % (f + 1)) + i32(len(entries)) + b''.join(entries)

    cells = blocked_cells(f)
    bits = bytearray((COLS * ROWS + 7) // 8)
    tiles = b''
    for r in range(ROWS):
        for c in range(COLS):
            if (c, r) in cells:
                bits[(r * COLS + c) >> 3] |= 0x80 >> ((r * COLS + c) & 7)
            tiles += i16(0 if (c, r) in cells else -1)
    passes += lstr('floor%d' % (f + 1)) + i32(COLS) + i32(ROWS) + i32(1) + i32(CELL) + i32(len(bits)) + bytes(bits)

    tile_image = 'tiles%d.png' % (f + 1)
    image(tile_image, CELL, CELL)
    back = colour('floor%d' % (f + 1))
    put('%dflor.dmp2' % (f + 1), i32(2) + i32(CELL) + i32(CELL) + i32(COLS) + i32(ROWS) + lstr(tile_image)
        + i32(back[0] << 16 | back[1] << 8 | back[2]) + tiles)
put('geoLevel.geo', geo)
put('floor1.pass', passes)


# ---------------------------------------------------------------------------------------------
# en.str: version 2, not extended, 345 strings (ids 0-344), u16 big-endian lengths, UTF-8.
# Marks the code replaces: '{' and '}' (first occurrence only), '$' in 4 and 18, "{appName}" in 18.
# Other '$' signs are plain text (the money sign). Ids nobody reads stay empty.
S = {
    3: "Yes", 4: "Loading... $%", 5: "No", 6: "Back", 7: "On", 8: "Off", 9: "Sound",
    10: "Continue", 11: "New game", 12: "Start a new game? Your saved progress will be lost.",
    13: "Exit the game?", 14: "Save and go back to the title screen?", 15: "Options", 16: "Help",
    17: "About",
    18: "{appName}, version $. Walk the casino floors, play the slot machines and the card "
        "tables, make friends and reach the top floor.",
    19: "Exit", 20: "Quit to title", 21: "OK",
    28: "Walk with 2, 4, 6 and 8 (1, 3, 7 and 9 go diagonally). Walk up to a slot machine or a "
        "guest and press 5. The left soft key opens the menu. Earn money and charm to open the "
        "next floor.",
    30: "Play with sound?", 31: "Casino Game", 32: "You do not have enough money.",
    33: "You won ${! You now have $}.", 34: "Result: ${. You now have $}.",
    35: "Bonus", 36: "Play on", 37: "Leave", 38: "Result",
    39: "Bonus result: ${ became $}.", 40: "Nudge a reel", 41: "Bet again",
    42: "Change my cards", 43: "Change the dealer's cards",
    44: "Fine drink", 45: "Have a drink", 46: "Dance", 47: "Chat up", 48: "Ask for money",
    49: "Next floor", 50: "Previous floor", 51: "Draw poker", 52: "Drop the task", 53: "Bonus",
    54: "Pick a reel with 4 and 6, then press 5.",
    55: "Move the reel with 2 and 8, press 5 to confirm.",
    56: "Change the bet with 4 and 6, press 5 to confirm.",
    57: "Have a drink for ${? It gives you } charm.",
    58: "Have a fine drink for ${? It gives you } charm.",
    59: "You won ${.", 60: "You lost ${.", 61: "A draw. Your bet of ${ comes back.",
    62: "Buy a drink for ${? You get } charm.", 63: "Buy a cigar for ${? You get } charm.",
    64: "Buy a gift for ${? You get } charm.", 65: "Collection", 66: "{ raises left.",
    67: "Call", 68: "No raises left.", 69: "You have no task now.",
    70: "Nobody has joined you yet.", 72: "Paytable", 73: "You have won the top floor!",
    74: "Well done! The next floor is open.", 75: "Bonus timer",
    76: "2 and 8 pick the buttons, the bet or the line; 4 and 6 change them; 5 spins. A full "
        "gauge gives a bonus. * shows the paytable.",
    77: "Stand", 78: "Swap", 79: "Hit", 80: "All in", 81: "Raise", 82: "Double", 83: "Leave",
    88: "High card", 89: "One pair", 90: "Two pairs", 91: "Three of a kind", 92: "Straight",
    93: "Flush", 94: "Full house", 95: "Four of a kind", 96: "Straight flush",
    97: "Royal flush", 98: "Fold", 99: "Task",
    103: "I see you already work for someone else.", 104: "Go up to the next floor?",
    105: "Go down to the previous floor?",
    106: "Here, take this and try your luck.", 107: "You look broke. Take some money.",
    108: "Take this. Pay me back when you win.", 109: "A small loan from the house. Good luck!",
    111: "{ against }.", 112: "You lose. Result: $}.", 113: "You win $}!",
    114: "A draw. You get $} back.", 115: "You need ${ and } charm.",
    117: "Your opponent raises to $}.", 118: "Your opponent calls $}.",
    119: "Your opponent folds.", 120: "Task goal reached!", 121: "Drop your current task?",
    122: "Play draw poker? Bets from ${ to $}.", 123: "Play blackjack? Bets from ${ to $}.",
    124: "Play hold'em? Bets from ${ to $}.", 125: "Play this slot machine? Bets from ${ to $}.",
    127: "Buy a drink", 128: "Buy a cigar", 129: "Compliment", 131: "Give a gift",
    132: "Ask for work", 133: "Recruit", 135: "Blackjack", 136: "Hold'em",
    137: "Not now, please.", 138: "Leave me alone.", 139: "I'm not in the mood.",
    140: "Maybe later.", 141: "Sorry, I'm busy.", 142: "Come back another time.",
    143: "No, thank you.", 144: "Not today.",
    145: "Sure, I'll join you!", 146: "Count me in!", 147: "Why not? Let's go.",
    148: "I'm with you.", 149: "No, I'd rather not.", 150: "Ask me another time.",
    151: "I don't think so.", 152: "Finish your task on this floor first.",
    153: "Not yet.", 154: "You are not ready.", 155: "Come back later.",
    156: "Oh, thank you!", 157: "How sweet of you!", 158: "You're nice.", 159: "That made my day.",
    160: "Don't flatter me.", 161: "I've heard that before.", 162: "Hmm, no.", 163: "Try harder.",
    164: "Ha ha, you're funny!", 165: "Tell me more.", 166: "I like you.",
    167: "Let's talk some more.", 168: "Go away!", 169: "Not interested.",
    170: "Leave me alone for a while.", 171: "You're too pushy.",
    172: "Thank you!", 173: "Cheers!", 174: "How kind of you!",
    175: "Try your luck: play the slot machine I show you once.",
    176: "Good start! Come back for more work.",
    177: "Relax a little: have a drink with the girl I show you.",
    178: "You did all I asked. Thank you!",
    179: "Lend me $} and I'll say good things about you.",
    181: "Win $} at blackjack against the player I show you.",
    182: "Thank you, that helps a lot!", 183: "Could you spare $} for a drink?",
    184: "Thanks, you are a real friend!",
    185: "Go and ask the manager about the next floor.",
    186: "Good. Now you know the way up.",
    187: "Win $} in one go at the slot machine I show you.",
    188: "Nice winnings! Well done.",
    189: "Win $} at hold'em against the player I show you.", 190: "You won. Good job!",
    191: "Beat } at hold'em and win $}.", 192: "Great game. Thank you!",
    193: "Win $} at the slot machine I show you.",
    194: "Well done. I'll take my share of $300.",
    195: "Get the girl I show you to join you, and I'll pay you $}.",
    196: "She is with you already? Then take $} from me.", 197: "You did it! Here are your $}.",
    198: "All three are happy. Thank you!", 199: "Pay a compliment to the three girls I show you.",
    200: "Win ${ at hold'em against my friend over there.",
    201: "Perfect. You are a real player.",
    202: "Win ${ at hold'em against the player I show you.", 203: "Ha! He deserved that.",
    204: "Spend ${ on drinks and gifts for the guests.", 205: "Generous! Everyone likes you now.",
    206: "Win ${ at draw poker against the player I show you.", 207: "You are a poker master!",
    208: "Let him win: lose ${ to him at hold'em.", 209: "Thank you. He is happy now.",
    210: "Get { more people to join you.", 211: "Great team! Thank you.",
    212: "First finish the tasks the others gave you.",
    213: "Your team is ready. Come and tell me.",
    214: "Win ${ at hold'em against the player I show you.", 215: "You beat him. Wonderful!",
    216: "Win ${ at the slot machines.", 217: "Lucky you! Now a harder task.",
    218: "Win ${ at the card tables.", 219: "Excellent. One more task left.",
    220: "Win ${ at hold'em against the big player.", 221: "You beat the best! Thank you.",
    222: "Buy drinks for the two girls I show you.", 223: "They loved it. Thank you!",
    224: "Win ${ at hold'em against the big player.", 225: "Wonderful game. Thank you!",
    226: "Win ${ at hold'em against the lady I show you.", 227: "She lost at last. Thank you!",
    228: "Win ${ at the slot machine I show you.", 229: "What luck! Thank you.",
    276: "Hint",
    277: "Earn money and charm on this floor: talk to the guests and play the games.",
    278: "Walk with 2, 4, 6 and 8 (1, 3, 7 and 9 go diagonally). Walk up to a guest or a "
         "machine and press 5. The left soft key opens the menu.",
    279: "Guests offer actions: pick one with 4 and 6 and press 5.",
    280: "Low on money? The guest with the coin icon lends you some.",
    281: "Be nice to the guests: a good mood opens more actions.",
    282: "A simple slot machine with three reels.",
    283: "This slot machine pays on five lines.",
    284: "This slot machine has five reels.",
    285: "Draw poker: swap cards to make a better hand.",
    286: "Hold'em: raise, call or fold against the other player.",
    287: "Blackjack: get closer to 21 than the dealer. People who join you show in the "
         "Collection.",
    288: "This action is not open to you yet.",
    289: "This action is not open now. Try later or on a higher floor.",
    290: "You need more charm for this action.",
    291: "This guest wants more charm before giving you a task.",
    292: "Reach the money and charm goals of this floor first.",
    300: "Big team", 301: "Get { people to join you.",
    302: "Card shark", 303: "Win a game of hold'em.",
    304: "Twenty-one", 305: "Win a game of blackjack.",
    306: "First spin", 307: "Win at a slot machine.",
    308: "Slot fan", 309: "Win ${ at slot machines in all.",
    310: "Hold'em pro", 311: "Win ${ at hold'em in all.",
    312: "Millionaire", 313: "Win ${ in all.",
    314: "Jackpot", 315: "Win { times the top bet in one slot game.",
    316: "High roller", 317: "Win { times the top bet in one card game.",
    318: "Lucky streak", 319: "Win two spins in a row.",
    320: "Hot streak", 321: "Win three spins in a row.",
    322: "Floor 1", 323: "Reach the goals of floor 1.",
    324: "Floor 2", 325: "Reach the goals of floor 2.",
    326: "Floor 3", 327: "Reach the goals of floor 3.",
    328: "Floor 4", 329: "Reach the goals of floor 4.",
    330: "Floor 5", 331: "Reach the goals of floor 5.",
    332: "Achievement:", 333: "Achievements", 335: "not yet", 336: "done", 337: "Progress",
    342: "Draw poker: you get five cards. Mark the cards to swap with 5, then swap them. The "
         "better hand wins.",
    343: "Hold'em: two cards each and five on the table. Raise, call or fold. The best hand "
         "wins.",
    344: "Blackjack: take cards (Hit) to get close to 21 without going over, then Stand and "
         "the dealer plays.",
}
# Guest names, ids 230-275: 230 + type - 1 for the first guest of each type, then extras.
NAMES = ['Rex the manager', 'Rich Bob', 'Glen', 'Ann', 'Ray', 'Lily', 'Rose', 'Kate', 'Mia',
         'Ella', 'Nora', 'Ivy', 'Zoe', 'Amy', 'Tina', 'Vera', 'Lucy', 'Jane', 'Roy', 'Carl',
         'Dana', 'Kurt', 'Aram', 'Sara', 'Gina', 'Ada', 'Eva', 'Karl', 'Tony', 'Greg', 'Nick',
         'Olga', 'Old Ted', 'Pam', 'Fay', 'Big Sam', 'Ivan the guard', 'Iris', 'Isla', 'Lena',
         'Luna', 'Olive', 'Max', 'Leo', 'Ben', 'Tom']
for i, n in enumerate(NAMES):
    S[230 + i] = n

COUNT = 345
strings = b'\x02\x00' + struct.pack('>H', COUNT)
for i in range(COUNT):
    b = S.get(i, '').encode('utf-8')
    strings += struct.pack('>H', len(b)) + b
put('en.str', strings)


# ---------------------------------------------------------------------------------------------
# Self-check: read back what was written the way the loaders read it, and check what the code
# asks for.

def check():
    errors = []

    def need(cond, what):
        if not cond:
            errors.append(what)

    def rd(data):
        pos = [0]

        def take(n):
            b = data[pos[0]:pos[0] + n]
            if len(b) != n:
                raise ValueError('short read')
            pos[0] += n
            return b
        r = {'take': take, 'int': lambda: struct.unpack('<i', take(4))[0],
             'short': lambda: struct.unpack('<h', take(2))[0],
             'str': lambda: take(struct.unpack('<i', take(4))[0]).decode('ascii'),
             'end': lambda: pos[0] == len(data)}
        return r

    def png_size(name):
        d = written[name]
        return struct.unpack('>II', d[16:24])

    # groups
    groups = {}
    for name, data in written.items():
        if name.endswith('.obj'):
            r = rd(data)
            r['str']()
            sprites = {}
            for _ in range(r['int']()):
                sprite = r['str']()
                frames = {}
                for _ in range(r['int']()):
                    i, x, y, w, h = [r['int']() for _ in range(5)]
                    frames[i] = (x, y, w, h)
                    need(w > 0 and h > 0, '%s %s frame %d empty' % (name, sprite, i))
                iw, ih = png_size(sprite)
                need(all(x >= 0 and y >= 0 and x + w <= iw and y + h <= ih
                         for x, y, w, h in frames.values()), '%s outside its image' % sprite)
                sprites[sprite] = frames
            need(r['end'](), name + ' trailing bytes')
            groups[name] = sprites
    uses = {  # group, sprite -> frame indexes the code draws or measures
        ('interface.obj', 'interface.png'): [1, 7, 8, 10, 46, 51, 52, 53, 94, 95],
        ('icons.obj', 'icons1.png'): [18, 57, 58],
        ('notebook.obj', 'notebook.png'): [1, 2],
        ('notebook2.obj', 'menu_3.png'): list(range(1, 20)) + [21, 22, 23],
        ('dialog.obj', 'dialog.png'): [16, 25, 26, 54, 58],
        ('dialog.obj', 'face.png'): [1, 3, 6, 9, 12, 14, 15, 18, 21, 22, 23, 24, 25, 28, 29, 30],
        ('dialog.obj', 'actions.png'): [62, 63, 68, 80, 81, 82, 83, 84],
        ('card_commom.obj', 'card_commom.png'): list(range(1, 33)) + [38, 39, 41, 42] + list(range(47, 56)) + [57, 58],
    }
    for v in (1, 2, 3):
        uses[('slotmashine%d.obj' % v, 'slotmashine%d.png' % v)] = [1] + list(range(5, 18)) + [21] + list(range(23, 29)) + list(range(31, 35)) + list(range(37, 41))
        uses[('slotmashine%d.obj' % v, 'slot_roll%d.png' % v)] = [1, 4, 7, 11, 14, 17, 20] + ([] if v == 1 else [23, 26, 29, 32])
        uses[('slotmashine%d.obj' % v, 'slot_anm%d.png' % v)] = [2, 10, 11, 12, 13, 14, 15, 34, 62, 63, 64]
    for f in FONTS:
        uses[(f + '.obj', f + '.png')] = [285, 244, 290]
    for (g, s), idx in uses.items():
        frames = groups.get(g, {}).get(s)
        need(frames is not None, 'missing sprite %s in %s' % (s, g))
        if frames:
            need(all(i in frames for i in idx), '%s lacks frames %s' % (s, [i for i in idx if i not in frames]))
    for f in FONTS:
        need(max(groups[f + '.obj'][f + '.png']) == 290, f + ' glyph table must reach 290')

    # animations: every section asked for, every frame drawn exists in the header sheet
    asked = {
        'interface.anm3': ['5', 'vid', 'roll', 'arrow_r', 'arrow_u', 'arrow_d', 'zvezda'],
        'icons.anm3': ['pad', '12', '23', '13', '37', '38'] + [str(i) for i in ACTION_IDS]
                      + ['2', '6', '8', '9', '10', '22', '27', '28', '31', '36'],
        'pers1.anm3': PERSON_LOOPS + ['dance', 'drink'],
        'dialog.anm3': [],
        'sm_common.anm3': [str(i) for i in range(2, 11)],
        'card_commom.anm3': ['1', '2'],
    }
    for t, n in enumerate(ANIM_NAMES, 1):
        asked[n + '.anm3'] = PERSON_LOOPS + PERSON_MOVES + (['hand', 'radio'] if t == 1 else [])
    for v in (1, 2, 3):
        asked['slot_eff%d.anm3' % v] = ['1', '2', '4', '8', '9', '14']
        asked['slot_anm%d.anm3' % v] = ['roll']
    for n in ENEMIES:
        asked['card_enemy%d.anm3' % n] = ['2', '4', '5', '6']
    for name, sections in asked.items():
        need(name in written, 'missing ' + name)
        if name not in written:
            continue
        r = rd(written[name])
        need(r['int']() <= 42, name + ' version')
        g, s = r['str'](), r['str']()
        sheet = groups.get(g, {}).get(s, {}) if g else {}
        need(not g or s in groups.get(g, {}), '%s names missing sheet %s/%s' % (name, g, s))
        found = {}
        for _ in range(r['take'](1)[0]):
            sec = r['str']()
            cols = r['short']()
            r['take'](2)
            tile = r['take'](r['int']())
            offs = [r['short']() for _ in range(r['int']())]
            vis = r['take'](r['int']())
            pairs = [r['short']() for _ in range(r['int']())]
            need(len(pairs) == 2 * len(offs) and len(vis) == len(offs) * (((cols + 1) >> 3) + 1),
                 '%s %s table sizes' % (name, sec))
            for o in offs:
                need(tile[o] in (1, 2), '%s %s entry type %d' % (name, sec, tile[o]))
                if tile[o] == 1:
                    need((tile[o + 1] << 8 | tile[o + 2]) in sheet, '%s %s frame missing' % (name, sec))
            found[sec] = [tile[o + 8:o + 8 + tile[o + 7]].decode('ascii') for o in offs if tile[o] == 2]
        need(r['end'](), name + ' trailing bytes')
        need(all(sec in found for sec in sections), '%s lacks %s' % (name, [x for x in sections if x not in found]))
        if name == 'sm_common.anm3':
            need(set(found['6']) == {'CENTER', 'LOCATOR', 'LEFT'}, 'gauge markers')

    # strings
    d = written['en.str']
    need(d[0] == 2 and d[1] == 0, 'en.str header')
    count, p, table = struct.unpack('>H', d[2:4])[0], 4, []
    for _ in range(count):
        n = struct.unpack('>H', d[p:p + 2])[0]
        table.append(d[p + 2:p + 2 + n].decode('utf-8'))
        p += 2 + n
    need(p == len(d) and count == 345, 'en.str length')
    read_ids = (list(range(3, 22)) + [28] + list(range(30, 71)) + list(range(72, 84))
                + list(range(88, 100)) + list(range(103, 110)) + list(range(111, 116))
                + list(range(117, 126)) + [127, 128, 129, 131, 132, 133] + list(range(135, 180))
                + list(range(181, 293)) + list(range(300, 334)) + [335, 336, 337, 342, 343, 344])
    need(all(table[i] for i in read_ids), 'empty strings: %s' % [i for i in read_ids if not table[i]])
    marks = {'{': [33, 34, 39, 57, 58, 59, 60, 61, 62, 63, 64, 66, 111, 115, 122, 123, 124, 125]
                  + [200, 202, 204, 206, 208, 210, 214, 216, 218, 220, 224, 226, 228]
                  + [301, 309, 311, 313, 315, 317],
             '}': [33, 34, 39, 57, 58, 62, 63, 64, 111, 112, 113, 114, 115, 117, 118, 122, 123,
                   124, 125, 179, 181, 183, 187, 189, 193, 195, 196, 197]}
    for mark, ids in marks.items():
        need(all(mark in table[i] for i in ids), 'missing %s in %s' % (mark, [i for i in ids if mark not in table[i]]))
    need(table[191].count('}') == 2 and '{appName}' in table[18] and '$' in table[4], 'special marks')
    for i in (153, 154, 155) + tuple(range(88, 98)):
        need('{' not in table[i] and '}' not in table[i], 'string %d must hold no marks' % i)
    for i, t in enumerate(table):
        need(all(32 <= ord(ch) < 127 for ch in t), 'string %d has a character with no glyph' % i)

    # floors
    r = rd(written['geoLevel.geo'])
    pr = rd(written['floor1.pass'])
    need(pr['int']() == 1 and pr['int']() == 5, 'floor1.pass header')
    need(r['int']() == 5, 'geo group count')
    for f in range(5):
        need(r['str']() == 'floor%d' % (f + 1), 'geo group name')
        objs = {}
        for _ in range(r['int']()):
            t, key, x, y = r['int'](), r['str'](), r['int'](), r['int']()
            need(t in (1, 3), 'geo type')
            if t == 3:
                r['int']()
                r['int']()
            need(key not in objs, 'duplicate key ' + key)
            objs[key] = (x, y)
        need(pr['str']() == 'floor%d' % (f + 1), 'pass name')
        cols, rows, bpc, cell = pr['int'](), pr['int'](), pr['int'](), pr['int']()
        grid = pr['take'](pr['int']())
        dm = rd(written['%dflor.dmp2' % (f + 1)])
        need(dm['int']() == 2, 'dmp2 version')
        tw, th, mc, mr = dm['int'](), dm['int'](), dm['int'](), dm['int']()
        need(dm['str']() in written, 'tile image')
        dm['int']()
        [dm['short']() for _ in range(mc * mr)]
        need(dm['end'](), 'dmp2 length')
        need((mc * tw, mr * th) == (cols * cell, rows * cell), 'map and grid sizes differ')

        def blocked(px, py):
            c, rr = px // cell, py // cell
            i = rr * cols + c
            return grid[i >> 3] >> (7 - (i & 7)) & 1
        keys = [tuple(int(p) for p in k.split('_')) for k in objs]
        need(('2',) and any(k == (2,) for k in keys), 'spawn')
        for k, (x, y) in zip(objs.keys(), objs.values()):
            need(0 < x < mc * tw and 0 < y < mr * th, 'object outside the map: ' + k)
            if not k.startswith('1_'):
                need(not blocked(x, y), 'object on a blocked cell: ' + k)
        need(any(k[:3] == (100, 1, 0) for k in keys), 'floor manager')
        for kind in (1, 2, 3):
            need(any(k[:2] == (1, kind) for k in keys), 'slot machine type %d' % kind)
        for kind, index in FLOORS[f]['guests']:
            need(any(k[:3] == (100, kind, index) and 0 <= k[3] <= 45 for k in keys), 'guest %d_%d' % (kind, index))
    need(r['end']() and pr['end'](), 'level files length')

    # everything else
    for name in ['cover.png', 'mmenu.mid', 'win1.mid'] + ['logo_thq%d.png' % i for i in range(4)] \
            + ['sm_combination%d.png' % v for v in (1, 2, 3)]:
        need(name in written, 'missing ' + name)
    return errors


def main():
    errors = check()
    if errors:
        for e in errors:
            print('error: ' + e)
        sys.exit(1)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(written.items()):
        with open(os.path.join(OUT, name), 'wb') as out:
            out.write(data)
    print('%d files, %d bytes, in %s' % (len(written), sum(len(d) for d in written.values()), OUT))


if __name__ == '__main__':
    main()
