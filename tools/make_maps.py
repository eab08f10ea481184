#!/usr/bin/env python3
"""Writes the map data: the animation pack "/a", the stage packs "/s0" (map 1, the start, and
map 2) and "/s4" (training map 44), the tile maps "/m1", "/m2", "/m44", and the blank images
they name.

Formats (Stage.load/readFrom, Sprite.load, Animation.loadAll/load, TileMap.load):
- "/a": short (ignored), then 75 x {short size, entry}; entry = UTF image, bool palette (0),
  int rectCount + rects (4 ints), u8 cellCount + cells {2 bytes, u8 parts, parts of 4 u16:
  rect, flip flags, dx, dy}, u8 seqCount + sequences {1 byte, u8 frames, frames as u8 low,
  u8 high (duration << 10 | cell), short, short}. Unused entries have size 0.
- "/s<n>": u16 record count, int offsets (from the end of the table), records: UTF name,
  short tile map id, byte count + long resource bits, byte count + sprite layers, short count +
  UTF strings, short count + actors, short scene count (0 here), short event count + events
  {byte count + event ids, short byte length, code words}.
- "/m<id>": short columns, rows, tile width, tile height, byte layer count, layers {byte type,
  UTF image, short x, short y, short tiles[rows*columns]}, bool + collision bytes.

Script words: an operand is (kind, value): kind 0 literal, 1 system variable, 2 global.
An op is [byte length, opcode, operands]; an event block is condition, op count, ops.

Run from the repository root: python3 tools/make_maps.py
"""
from datafile import W, save, png

# ---- Animations ("/a" entries) ---------------------------------------------------------------

# "/a" index: (image, colour, width, height, dx, dy, sequences)
HERO_SEQS = 16      # 0-3 idle, 4-7 walking, 8-11 flying idle, 12-15 flying (up, down, left, right)
A_HERO = 0          # 0..3: the heroes of tiers 0..3
A_ELDER = 4
A_NPC = 5
A_CHEST = 6
A_MONSTER = 7
A_WARP = 8
A_SIGN = 9
A_EFFECT = 10

ANIMS = {
    0: ("/hero0.png", (200, 40, 40, 255), 16, 24, -8, -20, HERO_SEQS),
    1: ("/hero1.png", (40, 160, 40, 255), 16, 24, -8, -20, HERO_SEQS),
    2: ("/hero2.png", (40, 80, 200, 255), 16, 24, -8, -20, HERO_SEQS),
    3: ("/hero3.png", (200, 160, 40, 255), 16, 24, -8, -20, HERO_SEQS),
    A_ELDER: ("/npc0.png", (230, 230, 230, 255), 16, 24, -8, -20, 1),
    A_NPC: ("/npc1.png", (160, 100, 200, 255), 16, 24, -8, -20, 1),
    A_CHEST: ("/chest.png", (150, 100, 30, 255), 16, 16, -8, -12, 2),
    A_MONSTER: ("/monster.png", (90, 20, 90, 255), 16, 16, -8, -12, 8),
    A_WARP: ("/warp.png", (20, 20, 20, 255), 16, 48, -8, -24, 1),
    A_SIGN: ("/sign.png", (240, 240, 120, 255), 16, 16, -8, -8, 1),
    A_EFFECT: ("/effect.png", (255, 255, 255, 255), 8, 8, -4, -4, 1),
}


def anim_entry(image, w, h, dx, dy, seqs, index):
    a = W().utf(image).bool(False)
    # rect 0 = the whole image; the chest's rect 1 (upper half) is its opened look
    rects = [(0, 0, w, h), (0, 0, w, h // 2)] if index == A_CHEST else [(0, 0, w, h)]
    a.int(len(rects))
    for r in rects:
        for v in r:
            a.int(v)
    a.byte(len(rects))
    for i in range(len(rects)):
        a.short(0).byte(1).short(i).short(0).short(dx).short(dy + (h // 2 if i == 1 else 0))
    a.byte(seqs)
    for s in range(seqs):
        if index == A_EFFECT:
            frames = [(2 << 10) | 0] * 3          # three ticks of two: the effect ends and frees itself
        elif index == A_CHEST:
            frames = [(1 << 10) | s]              # 0 closed, 1 opened
        else:
            frames = [(1 << 10) | 0]
        a.byte(0).byte(len(frames))
        for f in frames:
            a.byte(f & 0xff).byte(f >> 8)
        a.short(0).short(0)
    return a.data()


def write_anims():
    out = W().short(75)
    for i in range(75):
        if i in ANIMS:
            image, colour, w, h, dx, dy, seqs = ANIMS[i]
            entry = anim_entry(image, w, h, dx, dy, seqs, i)
            png(image, w, h, colour)
        else:
            entry = b""
        out.short(len(entry)).raw(entry)
    save("/a", out.data())


# ---- Tile maps ------------------------------------------------------------------------------

COLS, ROWS, TILE = 15, 20, 16       # 240 x 320: the camera stays at 0, map pixels = screen pixels
FLOOR, WALL = 4, 0                  # collision: 4 = walkable, landable (elevation 0); 0 = wall


def write_tilemap(map_id, gaps):
    """Border walls, open at the (column, first row, last row) gaps."""
    wall = [[r in (0, ROWS - 1) or c in (0, COLS - 1) for c in range(COLS)] for r in range(ROWS)]
    for c, r0, r1 in gaps:
        for r in range(r0, r1 + 1):
            wall[r][c] = False
    m = W().short(COLS).short(ROWS).short(TILE).short(TILE).byte(2)
    m.byte(3).utf("/t0.png").short(0).short(0)          # ground: tile 0 everywhere
    for r in range(ROWS):
        for c in range(COLS):
            m.short(0)
    m.byte(3).utf("/t1.png").short(0).short(0)          # walls: tile 0 where a wall stands
    for r in range(ROWS):
        for c in range(COLS):
            m.short(0 if wall[r][c] else -1)
    m.bool(True)
    for r in range(ROWS):
        for c in range(COLS):
            m.byte(WALL if wall[r][c] else FLOOR)
    save("/m%d" % map_id, m.data())


# ---- Script code ----------------------------------------------------------------------------

def lit(v):
    return [0, v]


def glob(i):
    return [2, i]


def sysvar(i):
    return [1, i]


def cmp(a, op, b):
    return [0] + a + [op] + b


def all_of(*conds):
    words = [1, len(conds)]
    for c in conds:
        words += c
    return words


def op(code, *operands):
    words = []
    for o in operands:
        words += o
    return [2 * (1 + len(words)), code] + words


def block(cond, *ops):
    words = cond + [len(ops)]
    for o in ops:
        words += o
    return words


G_CHAPTER = 0       # the chapter: training and the flying purchase open at 8, the battle's special at 11
G_INTRO = 10        # 1 once the start map's intro has run
G_BATTLE = 11       # result of the scripted battle: 1 won, 2 lost, 3 fled, 4 enemy fled
G_PURCHASES = 55    # 1: the game offers its purchases (the battle's escape and special among them)
G_VISIT = 60        # side task 0 (GameData.sideTasks): 1 once the elder has been visited
G_MATERIALS = 61    # side task 1: the material chests opened, the sum of G_CHESTS
G_CHESTS = (62, 63) # each material chest's look: 0 closed, 1 opened
START_GOLD = 100    # the intro's purse: the shop and the forge on map 2 take gold


def npc_event(actor, *ops):
    """Event 5 from this actor (its hitBox reaches the hero) while fire/5 is held."""
    return ([5], block(all_of(cmp(sysvar(2), 0, lit(actor)), cmp(sysvar(18), 0, lit(1))), *ops))


# ---- Actors ---------------------------------------------------------------------------------

COLLIDABLE, ACTIVE, PARTY = 0x4, 0x8, 0x20
WANDERER, CHEST, MESSAGE, EFFECT, WARP, BLOCKS = 0x800, 0x1000, 0x2000, 0x4000, 0x20000, 0x40000
BODY = (-8, -11, 15, 15)
NPC_REACH = (-16, -24, 32, 40)


def actor(anim, seq, layer, attrs, x, y, bounds=BODY, hitbox=(0, 0, 0, 0), params=()):
    a = W().short(28 + 2 * len(params)).byte(anim).byte(seq).byte(layer).int(attrs).byte(0)
    a.short(x).short(y)
    for v in bounds + hitbox + tuple(params):
        a.short(v)
    return a.data()


def party(x, y):
    """The four heroes; params[0] is the tier. Only members are made collidable (rebuildChain)."""
    return [actor(A_HERO + t, 1, 1, (COLLIDABLE if t == 0 else 0) | ACTIVE | PARTY, x, y, params=(t,))
            for t in range(4)]


def npc(anim, x, y, head=0):
    """A blocking NPC; params[0] is its dialogue portrait "a_rolehead0<head>" (0 = none)."""
    return actor(anim, 0, 1, COLLIDABLE | ACTIVE | BLOCKS, x, y, hitbox=NPC_REACH, params=(head,))


def record(name, map_id, actors, strings, events):
    bits = 0
    for a in actors:
        bits |= 1 << a[2]          # the actor's "/a" index
    r = W().utf(name).short(map_id).byte(2).long(bits).long(0)
    r.byte(3).byte(1).byte(1).byte(1)           # sprite layers 0..2 (2: flying and the effect)
    r.short(len(strings))
    for s in strings:
        r.utf(s)
    r.short(len(actors))
    for a in actors:
        r.raw(a)
    r.short(0)                                  # no scenes
    r.short(len(events))
    for ids, code in events:
        r.byte(len(ids))
        for i in ids:
            r.byte(i)
        r.short(2 * len(code))
        for v in code:
            r.short(v)
    return r.data()


def pack(name, records, table):
    """table[i] = index into records for record i of the pack."""
    body = W()
    starts = []
    for rec in records:
        starts.append(len(body))
        body.raw(rec)
    p = W().short(len(table))
    for i in table:
        p.int(starts[i])
    save(name, p.data() + body.data())


# Map 1 (start, "/s0" record 0): actor indexes
M1 = dict(elder=4, sign=5, chest=6, warp=7, monster=8, effect=9, chest2=10)


def map1():
    actors = party(64, 64) + [
        npc(A_ELDER, 168, 64, head=5),
        actor(A_SIGN, 0, 1, COLLIDABLE | ACTIVE | MESSAGE, 24, 64, bounds=(-8, -8, 16, 16), params=(5,)),
        actor(A_CHEST, 0, 1, COLLIDABLE | ACTIVE | CHEST, 24, 120, bounds=(-8, -12, 16, 16), params=(1, 4, 0)),
        actor(A_WARP, 0, 1, COLLIDABLE | ACTIVE | WARP, 232, 152, bounds=(-8, -24, 16, 48), params=(2, 32, 152, 3)),
        actor(A_MONSTER, 1, 1, COLLIDABLE | ACTIVE | WANDERER, 160, 256, params=(1, 0)),
        actor(A_EFFECT, 0, 2, ACTIVE | EFFECT, 0, 0, bounds=(0, 0, 0, 0)),
        actor(A_CHEST, 0, 1, COLLIDABLE | ACTIVE | CHEST, 216, 32, bounds=(-8, -12, 16, 16), params=(1, 4, 0)),
    ]
    strings = [
        u"旁白",
        u"天地初开，正邪相争。|你与同伴踏上修仙之路。|方向键行走，按住5键与人交谈。",
        u"村长",
        u"年轻人，村外妖兽横行。|往东出村便是村外，|那里有人可以指点你们。",
        u"先与村长交谈，再往东出村。",
        u"此处是村口",
    ]
    events = [
        ([1], block(all_of(cmp(glob(G_INTRO), 0, lit(0))),
                    op(1, glob(G_INTRO), lit(1)),
                    op(27, lit(0), lit(-1), lit(0), lit(1)),
                    op(69, lit(1)), op(69, lit(2)), op(69, lit(3)),
                    op(1, glob(G_CHAPTER), lit(11)),
                    op(1, glob(G_PURCHASES), lit(1)),
                    op(64, lit(START_GOLD)),
                    op(62, lit(0), lit(0), lit(4)))),
        npc_event(M1["elder"], op(27, lit(2), lit(M1["elder"]), lit(0), lit(3)), op(1, glob(G_VISIT), lit(1))),
        # each frame: every material chest's look (op 10), and their sum (op 3, 0 adds)
        ([3], block(all_of(),
                    op(10, glob(G_CHESTS[0]), lit(M1["chest"])),
                    op(10, glob(G_CHESTS[1]), lit(M1["chest2"])),
                    op(3, glob(G_MATERIALS), glob(G_CHESTS[0]), lit(0), glob(G_CHESTS[1])))),
    ]
    return record(u"青云村", 1, actors, strings, events)


# Map 2 ("/s0" record 1): the NPCs that open the game's screens
M2 = dict(warp=4, battle=5, shop=6, forge=7, atlas=8, cg=9, title=10, credits=11, training=12, auto=13)
CG_PAGE = 1         # op 42 shows "/cg1.png"


def map2():
    actors = party(32, 152) + [
        actor(A_WARP, 0, 1, COLLIDABLE | ACTIVE | WARP, 8, 152, bounds=(-8, -24, 16, 48), params=(1, 200, 152, 2)),
        npc(A_NPC, 40, 64), npc(A_NPC, 88, 64), npc(A_NPC, 136, 64), npc(A_NPC, 184, 64),
        npc(A_NPC, 40, 248), npc(A_NPC, 88, 248), npc(A_NPC, 136, 248), npc(A_NPC, 184, 248),
        npc(A_NPC, 208, 152),
        # a wandering monster (team 2, three bear spirits) in the south-east corner
        actor(A_MONSTER, 1, 1, COLLIDABLE | ACTIVE | WANDERER, 216, 288, params=(1, 2)),
    ]
    strings = [
        u"武师",
        u"来切磋一番吧！",
        u"很久以前，此地灵气充沛，|修仙之人往来不绝。",
        u"陪练",
        u"此战由你们自行出手！",
    ]
    no = lit(0)
    events = [
        npc_event(M2["battle"], op(81, glob(G_BATTLE), lit(1), lit(0), lit(1), no, no, no,
                                   no, no, no, no, no, no, no, no, no, no, lit(1))),
        npc_event(M2["shop"], op(56, lit(0))),
        npc_event(M2["forge"], op(84, lit(0))),
        npc_event(M2["atlas"], op(91)),
        npc_event(M2["cg"], op(42, lit(CG_PAGE), lit(2), lit(0), lit(0))),
        npc_event(M2["title"], op(101)),
        npc_event(M2["credits"], op(57)),
        npc_event(M2["training"], op(93)),
        # a lone 野狼 (team 66), the 武师's options and the first: the party fights on its own (auto)
        npc_event(M2["auto"], op(81, glob(G_BATTLE), lit(66), lit(3), lit(4), no, no, no,
                                 lit(1), no, no, no, no, no, no, no, no, no, lit(1))),
    ]
    return record(u"村外", 2, actors, strings, events)


# Map 44 ("/s4" record 3): training
M44 = dict(realm=4, leave=5)


def map44():
    actors = party(167, 232) + [npc(A_NPC, 167, 160), npc(A_NPC, 72, 232)]
    events = [
        npc_event(M44["realm"], op(92)),
        npc_event(M44["leave"], op(93)),
    ]
    return record(u"元婴圣地", 44, actors, [], events)


def main():
    write_anims()
    png("/t0.png", TILE, TILE, (60, 110, 60, 255))
    png("/t1.png", TILE, TILE, (90, 70, 50, 255))
    write_tilemap(1, [(COLS - 1, 8, 10)])
    write_tilemap(2, [(0, 8, 10)])
    write_tilemap(44, [])
    pack("/s0", [map1(), map2()], [0, 1])
    # maps 41-43 share the training record: Stage reads record id%10-1 of "/s4"
    pack("/s4", [map44()], [0, 0, 0, 0])


if __name__ == "__main__":
    main()
