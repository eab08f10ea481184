#!/usr/bin/env python3
"""Writes the battle data: heroes "/h", enemy types "/e", enemy teams "/t", the battle and menu
animations ("/<name>.bin" with their placeholder PNGs) and the battle background "/b_bat1.png".

Formats (all big-endian, as DataInputStream reads them):
- "/h": four hero records, no header, in tier order: BattleUnit.load part, then Hero.load part.
- "/e": short count, then the enemy records in type-id order: BattleUnit.load part, then
  Enemy.load part (gold = goldReward, destiny = destinyReward, item drops = buffIds/passiveIds,
  equipment drops = debuffIds/counterIds).
- "/t": short team count, then one record per team at exactly UnitDataLoader.teamOffsets[id]:
  short id, short count, count x short enemy type id.
- "/<name>.bin" (new Animation(name, ...)): UTF image name (".png" appended), int rect count and
  rects (4 ints), ubyte cell count and cells (2 skipped bytes, ubyte part count, parts of 4 ushorts:
  rect, flip flags, dx, dy), ubyte sequence count and sequences (1 skipped byte, ubyte frame count,
  frames as little-endian (duration << 10 | cell), short offX, short offY).
The images are blank one-colour blocks; a sprite is drawn with its anchor (posX, posY) at the
feet, so parts lie above and around (0, 0).

Run from the repository root: python3 tools/make_battle.py
"""
import os
import re

from datafile import W, save, png

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")


# ---- Animations ----------------------------------------------------------------

def anim(name, image, size, colour, rects, cells, seqs):
    """rects: (x, y, w, h); cells: lists of (rect, dx, dy); seqs: lists of (cell, duration)."""
    w = W().utf(image)
    w.int(len(rects))
    for r in rects:
        for v in r:
            w.int(v)
    w.byte(len(cells))
    for parts in cells:
        w.short(0).byte(len(parts))
        for rect, dx, dy in parts:
            w.short(rect).short(0).short(dx).short(dy)
    w.byte(len(seqs))
    for frames in seqs:
        w.byte(0).byte(len(frames))
        for cell, duration in frames:
            v = duration << 10 | cell
            w.byte(v & 0xff).byte(v >> 8)
        w.short(0).short(0)
    save("/" + name + ".bin", w.data())
    png(image + ".png", size[0], size[1], colour)


def hero_anim(name, colour):
    # Hero.playAnimation: 0 idle, 1 attack (hit on frame 1, crit also 2: heroHitFrames),
    # 2 casting, 3 idle below a third of hp, 4 death (held), 5 walk (approach).
    anim(name, "/" + name, (48, 48), colour,
         [(0, 0, 32, 48), (0, 0, 32, 47), (0, 0, 32, 36), (0, 0, 48, 16), (0, 0, 32, 44)],
         [[(0, -16, -48)], [(1, -16, -47)], [(0, -24, -48)], [(2, -16, -36)], [(3, -24, -16)],
          [(4, -16, -52)]],
         [[(0, 4), (1, 4)],
          [(0, 1), (2, 1), (2, 1), (0, 1)],
          [(5, 2), (5, 2), (0, 2)],
          [(3, 4), (3, 4)],
          [(3, 2), (4, 2)],
          [(1, 1), (0, 1), (1, 1), (0, 1)]])


def enemy_anim(name, size, colour):
    # Enemy.playAnimation: 0 idle and approach, 3 attack (hit on frame 1: monsterHitFrames);
    # 1 and 2 are not played by enemies but must exist for index 3.
    w, h = size
    anim(name, "/" + name, size, colour,
         [(0, 0, w, h), (0, 0, w, h - 2)],
         [[(0, -w // 2, -h)], [(1, -w // 2, -h + 2)], [(0, -w // 2 + 8, -h)]],
         [[(0, 4), (1, 4)],
          [(0, 2)],
          [(0, 2)],
          [(0, 1), (2, 1), (2, 1), (0, 1)]])


def battle_effects():
    # f_helm: the command wheel of GameMenu.chooseSkillLevel, drawn at (120, 126); sequence
    # level-1 marks the chosen command: 0 skill (left), 1 attack (centre), 2 item (right),
    # 3 shop (down), 4 special (up).
    places = [(-36, 0), (0, 0), (36, 0), (0, 36), (0, -36)]
    cells = []
    for pulse in (14, 12):
        for sel in range(5):
            parts = []
            for k, (x, y) in enumerate(places):
                half = pulse if k == sel else 10
                parts.append((0 if half == 14 else 1 if half == 12 else 2, x - half, y - half))
            cells.append(parts)
    anim("f_helm", "/f_helm", (28, 28), (70, 110, 200, 255),
         [(0, 0, 28, 28), (0, 0, 24, 24), (0, 0, 20, 20)], cells,
         [[(sel, 3), (5 + sel, 3)] for sel in range(5)])
    # f_effect: 23 sequences (setAnimation wraps the index, and 22 is the one-hit kill); 2 item
    # and flee, 6 enemy death, 7 hit, and the skills' effectAnim (7, 2). Hit frame 1 of each
    # (GameData.effectHitFrames).
    flash = [(0, 2), (1, 1), (0, 1), (1, 1)]
    anim("f_effect", "/f_effect", (40, 40), (255, 250, 200, 170),
         [(0, 0, 40, 40), (0, 0, 28, 28)],
         [[(0, -20, -44)], [(1, -14, -38)]],
         [flash for _ in range(23)])
    # f_tip: the ring under a unit being chosen as a target.
    anim("f_tip", "/f_tip", (36, 10), (230, 40, 40, 255),
         [(0, 0, 32, 8), (0, 0, 36, 10)],
         [[(0, -16, -4)], [(1, -18, -5)]],
         [[(0, 3), (1, 3)]])
    # f_debuff: 0 burn, 1 confusion (above the head, looping), 2 freeze (over the body),
    # 3 attack, 4 defence, 5 speed shift (rising once above the head).
    anim("f_debuff", "/f_debuff", (36, 50), (255, 150, 40, 200),
         [(0, 0, 16, 16), (0, 0, 12, 12), (0, 0, 36, 50)],
         [[(0, -8, -16)], [(1, -6, -14)], [(2, -18, -50)], [(0, -8, -20)], [(0, -8, -24)],
          [(0, -8, -28)]],
         [[(0, 3), (1, 3)], [(1, 3), (0, 3)], [(2, 4)]]
         + [[(0, 2), (3, 2), (4, 2), (5, 2)] for _ in range(3)])


def portraits():
    # a_role01..04: the party portraits of the equipment screen (sequence 1, drawn with the
    # anchor at (48, 156) over the 45x50 portrait box).
    colours = [(60, 90, 170, 255), (190, 70, 110, 255), (120, 90, 50, 255), (70, 150, 90, 255)]
    for i, c in enumerate(colours):
        name = "a_role0%d" % (i + 1)
        anim(name, "/" + name, (40, 42), c, [(0, 0, 40, 42)], [[(0, -20, -42)]],
             [[(0, 4)], [(0, 4)]])
    # a_rolehead01..07: dialogue heads, drawn at (240 - width, 256) above the text box; the
    # dialogue's frame index wraps onto the one sequence.
    for i in range(7):
        name = "a_rolehead0%d" % (i + 1)
        c = (90 + 20 * i, 120, 200 - 15 * i, 255)
        anim(name, "/" + name, (64, 72), c, [(0, 0, 64, 72)], [[(0, 0, -72)]], [[(0, 4)]])


# ---- Units ---------------------------------------------------------------------

def unit(w, u):
    """The BattleUnit.load part."""
    w.utf(u["name"]).utf(u["desc"])
    w.short(u.get("tier", 0)).short(0)
    for k in ("minAtk", "maxAtk", "def", "dodge", "crit", "hp"):
        w.int(u[k])
    w.short(0).short(u.get("hitRate", 90)).short(u.get("defRate", 0)).short(u.get("armorScale", 2))
    w.short(0).short(0)
    # freeze, evade, move speed, burn, ice, stun, confusion, slow, silence resistances
    for v in u.get("res", (0,) * 9):
        w.short(v)
    w.short(u["level"])
    w.short(u.get("exp", 0))
    w.utf(u["icon"]).short(0)
    w.utf(u.get("cry", "")).short(u.get("cryWhen", 0)).short(u.get("cryChance", 0))
    w.short(u["size"][0]).short(u["size"][1])
    w.short(len(u["skills"]))
    for s in u["skills"]:
        w.short(s)


def shorts(w, values):
    w.short(len(values))
    for v in values:
        w.short(v)


HEROES = [
    dict(tier=0, name=u"方轻云", desc=u"初入江湖的少年剑客", minAtk=16, maxAtk=24, def_=8, dodge=500,
         crit=800, hp=300, hitRate=95, level=1, icon="h_role01", cry=u"看剑！", cryChance=30,
         skills=[0], mp=60, rage=100, faction=0, grow=(6, 3, 4, 2, 20, 20, 30)),
    dict(tier=1, name=u"黄芸", desc=u"精通医术的少女", minAtk=12, maxAtk=18, def_=5, dodge=800,
         crit=500, hp=220, hitRate=95, level=1, icon="h_role02", cry=u"小心了！", cryChance=30,
         skills=[1], mp=100, rage=100, faction=1, grow=(10, 2, 3, 1, 30, 10, 22)),
    dict(tier=2, name=u"石磊", desc=u"力大无穷的猎户", minAtk=18, maxAtk=26, def_=12, dodge=300,
         crit=600, hp=360, hitRate=90, level=1, icon="h_role03", cry=u"喝！", cryChance=30,
         skills=[3], mp=40, rage=100, faction=0, grow=(4, 3, 5, 3, 10, 15, 36)),
    # Not a fighter: PlayerParty.getActiveMembers keeps only members with maxAtk > 0, and the
    # battle has three places for the party.
    dict(tier=3, name=u"阿福", desc=u"不会武功的书童", minAtk=0, maxAtk=0, def_=2, dodge=0,
         crit=0, hp=120, hitRate=90, level=1, icon="h_role04",
         skills=[], mp=30, rage=100, faction=0, grow=(2, 0, 0, 1, 0, 0, 10)),
]

ENEMIES = [
    dict(name=u"野狼", desc=u"成群出没的山狼", minAtk=4, maxAtk=7, def_=2, dodge=300, crit=300,
         hp=30, hitRate=85, level=1, exp=10, icon="e_wolf", size=(40, 28), colour=(130, 130, 140, 255),
         gold=8, destiny=1, items=[(0, 30)], equips=[(3, 10)]),
    dict(name=u"山猪", desc=u"皮糙肉厚的野猪", minAtk=6, maxAtk=9, def_=4, dodge=100, crit=300,
         hp=50, hitRate=85, level=2, exp=14, icon="e_boar", size=(44, 32), colour=(110, 80, 60, 255),
         gold=12, destiny=1, items=[(4, 30)], equips=[(0, 10)]),
    dict(name=u"毒蛇", desc=u"会喷吐毒火的毒蛇", minAtk=5, maxAtk=8, def_=2, dodge=600, crit=200,
         hp=40, hitRate=85, level=2, exp=14, icon="e_snake", size=(36, 20), colour=(70, 150, 60, 255),
         gold=10, destiny=2, items=[(5, 25)], equips=[(4, 8)],
         skills=[0], skillChance=40, skillChances=[100]),
    dict(name=u"石精", desc=u"山石修炼成的精怪", minAtk=10, maxAtk=15, def_=10, dodge=0, crit=500,
         hp=150, hitRate=90, level=4, exp=40, icon="e_stone", size=(48, 56), colour=(150, 140, 120, 255),
         gold=30, destiny=5, items=[(1, 30)], equips=[(6, 10)]),
    # Far beyond a new party: it hits for about half a hero's hp and takes hundreds of its hits.
    dict(name=u"黑熊精", desc=u"修炼百年的熊精", minAtk=120, maxAtk=160, def_=30, dodge=0, crit=300,
         hp=3000, hitRate=95, level=12, exp=200, icon="e_bear", size=(52, 56), colour=(40, 30, 30, 255),
         gold=100, destiny=10, items=[(1, 50)], equips=[(6, 20)]),
]

HERO_COLOURS = [(60, 90, 170, 255), (190, 70, 110, 255), (120, 90, 50, 255), (70, 150, 90, 255)]

# Boss teams (BattleUnit.isBossId): the stone spirit leads them.
BOSS_TEAMS = (56, 91, 92, 93, 94, 95, 96, 97, 102)
# Team 2, the wandering monster of map 2: three bear spirits that a new party cannot beat.
BEAR_TEAM = 2


def heroes():
    w = W()
    for h in HEROES:
        u = dict(h, size=(32, 48))
        u["def"] = h["def_"]
        unit(w, u)
        w.short(h["mp"]).short(h["rage"]).short(h["faction"]).short(0)
        g_mp, g_min, g_max, g_def, g_dodge, g_crit, g_hp = h["grow"]
        w.short(g_mp).short(0).short(g_min).short(g_max).short(g_def).short(g_dodge).short(g_crit).short(g_hp)
        shorts(w, [])
        shorts(w, [])
        w.utf("")
    save("/h", w.data())
    for h, c in zip(HEROES, HERO_COLOURS):
        hero_anim(h["icon"], c)


def enemies():
    w = W().short(len(ENEMIES))
    for e in ENEMIES:
        u = dict(e, skills=e.get("skills", []))
        u["def"] = e["def_"]
        unit(w, u)
        w.short(e["gold"]).short(e.get("skillChance", 0))
        shorts(w, [i for i, _ in e["items"]])
        shorts(w, [c for _, c in e["items"]])
        shorts(w, [i for i, _ in e["equips"]])
        shorts(w, [c for _, c in e["equips"]])
        shorts(w, e.get("skillChances", []))
        w.short(e["destiny"]).short(0).short(0)
        enemy_anim(e["icon"], e["size"], e["colour"])
    save("/e", w.data())


def teams():
    src = open(os.path.join(ROOT, "src", "main", "java", "unnamed", "UnitDataLoader.java")).read()
    offsets = [int(v) for v in re.search(r"teamOffsets = new int\[\]\{([^}]*)\}", src).group(1).split(",")]
    w = W().short(len(offsets))
    for t, off in enumerate(offsets):
        assert len(w) == off, (t, len(w), off)
        count = (offsets[t + 1] - off - 4) // 2 if t + 1 < len(offsets) else 2
        if t in BOSS_TEAMS:
            types = [3] + [k % 3 for k in range(count - 1)]
        elif t == BEAR_TEAM:
            types = [4] * count
        else:
            types = [(t + k) % 3 for k in range(count)]
        w.short(t).short(count)
        for e in types:
            w.short(e)
    save("/t", w.data())


def main():
    heroes()
    enemies()
    teams()
    battle_effects()
    portraits()
    # GameEngine loads "/b_bat" + backgroundIndex (always 1); GameScreen tiles it across and
    # draws it from y = cameraY - 40, so 360 rows cover every camera height.
    png("/b_bat1.png", 240, 360, (90, 120, 80, 255))


if __name__ == "__main__":
    main()
