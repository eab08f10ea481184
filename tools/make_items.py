#!/usr/bin/env python3
"""Writes the equipment, item and skill files (/i0, /i1, /i2) that UnitDataLoader.loadFromStream reads.

File: short count, then count records; a record's position is its id.
Record: byte kind, UTF name, UTF description, short id, then groups, each led by a byte count:
bytes, shorts, ints, booleans, strings, byte tables, short tables, aux bytes; skills (file 2) end
with two more bytes. The LAYOUTS below list, per (file, kind), the Item field that buildItem sets
from each slot of a group, in slot order. Fields a record leaves out are written as 0/false/"".

Run from the repository root: python3 tools/make_items.py
"""
import os
import struct

LAYOUTS = {
    # equipment: 0 helmet, 1 armour, 2 weapon, 3 boots, 4 jewellery, 5 pendant
    (0, 0): dict(
        bytes=['requiredFaction'],
        shorts=['price', 'ownerId', 'hpBonus', 'mpBonus', 'rageBonus', 'defBonus', 'critBonus',
                'speedBonus', 'dodgeBonus', 'resistBonus', 'level'],
        ints=['cost'],
        aux=['rank', 'hpPercent', 'mpPercent', 'defPercent', 'value']),
    (0, 2): dict(
        bytes=['requiredFaction', 'atkPercent', 'tertiary'],
        shorts=['price', 'ownerId', 'minAtkBonus', 'maxAtkBonus', 'critBonus', 'level'],
        ints=['cost'],
        aux=['rank', 'stat8', 'hpPercent', 'mpPercent', 'defPercent', 'value']),
    (0, 4): dict(
        bytes=['requiredFaction'],
        shorts=['price', 'ownerId', 'hpBonus', 'mpBonus', 'rageBonus', 'defBonus', 'critBonus',
                'speedBonus', 'resistBonus', 'minAtkBonus', 'maxAtkBonus', 'level'],
        ints=['cost'],
        aux=['rank', 'hpPercent', 'mpPercent', 'defPercent', 'value']),
    # items: 0 and 2 medicine, 1 skill book, 3 quest item, 4 crystal, 5 material
    (1, 0): dict(
        bytes=['effectType', 'hpPercent', 'mpPercent', 'ragePercent'],
        shorts=['price', 'ownerId', 'hpFlat', 'mpFlat', 'rageFlat', 'level'],
        ints=['cost'],
        flags=['hidden', 'revive', 'flee'],
        aux=['rank', 'targetMode', 'value']),
    (1, 1): dict(
        bytes=['primary'],
        shorts=['price', 'ownerId', 'skillId', 'level'],
        ints=['cost'],
        aux=['rank', 'speed', 'defense', 'value']),
    (1, 2): dict(
        bytes=['effectType'],
        shorts=['price', 'ownerId', 'level'],
        ints=['cost'],
        flags=['curesIce', 'curesBurn', 'curesConfuse', 'freeAction', 'hidden'],
        aux=['rank', 'targetMode', 'value']),
    (1, 3): dict(
        shorts=['price', 'ownerId', 'level'],
        ints=['cost'],
        aux=['rank', 'value']),
    (1, 4): dict(
        shorts=['price', 'ownerId', 'level'],
        ints=['cost'],
        aux=['rank', 'value', 'power']),
    # skills: 0 attack, 1 support, 2 passive, 3 special
    (2, 0): dict(
        bytes=['targetCount', 'primary', 'costType', 'hpCostPercent', 'mpCostPercent',
               'rageCostPercent', 'effectType', 'atkPercent', 'tertiary', 'statusChance'],
        shorts=['hpCostFlat', 'mpCostFlat', 'rageCostFlat', 'atkFlat', 'stat28', 'level',
                'prereqId', 'stat12'],
        flags=['swapPlaces', 'musicOn', 'hidesAllies', 'hidesEnemies', 'flagP'],
        strings=['text1', 'text2'],
        shortTables=4,
        aux=['value', 'targetMode', 'stat8', 'animMode', 'soundId', 'soundIdAlt', 'effectAnim',
             'statusType', 'statusTurns']),
    (2, 1): dict(
        bytes=['targetCount', 'primary', 'costType', 'hpCostPercent', 'mpCostPercent',
               'rageCostPercent', 'hpPercent', 'mpPercent', 'effectType', 'shiftType',
               'shiftTurns'],
        shorts=['hpCostFlat', 'mpCostFlat', 'rageCostFlat', 'hpFlat', 'mpFlat', 'shiftFlat',
                'level', 'prereqId', 'stat12'],
        flags=['revive', 'swapPlaces', 'musicOn', 'hidesAllies', 'hidesEnemies', 'flagP'],
        strings=['text1', 'text2'],
        shortTables=3,
        aux=['value', 'targetMode', 'shiftPercent', 'animMode', 'soundId', 'soundIdAlt',
             'effectAnim', 'statusType', 'statusTurns']),
    (2, 2): dict(
        bytes=['primary', 'costType', 'hpPercent', 'mpPercent', 'defPercent', 'rageBonus',
               'atkPercent', 'tertiary'],
        shorts=['hpBonus', 'mpBonus', 'speedBonus', 'minAtkBonus', 'maxAtkBonus', 'dodgeBonus',
                'defBonus', 'critBonus', 'level', 'prereqId', 'stat12'],
        strings=['text1', 'text2'],
        shortTables=3,
        aux=['value', 'stat8']),
    (2, 3): dict(
        bytes=['primary', 'costType', 'mpCostPercent', 'rageCostPercent', 'effectType',
               'atkPercent', 'tertiary'],
        shorts=['mpCostFlat', 'rageCostFlat', 'atkFlat', 'stat28', 'level', 'prereqId', 'stat12'],
        strings=['text1', 'text2'],
        shortTables=3,
        aux=['value', 'targetMode', 'stat8']),
}
LAYOUTS[(0, 1)] = LAYOUTS[(0, 3)] = LAYOUTS[(0, 0)]
LAYOUTS[(0, 5)] = dict(LAYOUTS[(0, 4)],
                       shorts=LAYOUTS[(0, 4)]['shorts'] + ['stat10', 'stat11', 'stat12'],
                       aux=LAYOUTS[(0, 4)]['aux'] + ['stat13'])
LAYOUTS[(1, 5)] = LAYOUTS[(1, 4)]

# (kind, name, description, fields); the list position is the id. requiredFaction is the
# wearer's faction + 1 (0: anyone).
EQUIPMENT = [
    (0, u'铁盔', u'铁打的头盔', dict(level=1, price=20, cost=100, hpBonus=30, defBonus=5)),
    (1, u'皮甲', u'结实的皮甲', dict(level=1, price=30, cost=150, hpBonus=20, defBonus=10, defPercent=5)),
    (2, u'铁剑', u'普通的铁剑', dict(level=1, price=30, cost=150, minAtkBonus=5, maxAtkBonus=10, critBonus=200)),
    (3, u'布靴', u'轻便的布靴', dict(level=1, price=15, cost=80, dodgeBonus=300, speedBonus=2)),
    (4, u'玉镯', u'温润的玉镯', dict(level=2, requiredFaction=2, price=40, cost=200, mpBonus=20, rageBonus=10, critBonus=100, resistBonus=5)),
    (5, u'护身符', u'护身的灵符', dict(level=2, price=40, cost=200, hpBonus=20, mpBonus=10, hpPercent=5, resistBonus=5)),
    (2, u'精钢剑', u'铁剑加玄铁锻造而成', dict(level=3, price=80, cost=400, rank=1, value=1, minAtkBonus=12, maxAtkBonus=20, critBonus=500, atkPercent=5)),
    (0, u'布帽', u'粗布缝的帽子', dict(level=1, price=8, cost=40, hpBonus=10, defBonus=2)),
]
ITEMS = [
    (0, u'金创药', u'恢复100点生命', dict(price=5, cost=20, effectType=0, targetMode=0, hpFlat=100)),
    (0, u'还魂丹', u'复活并恢复三成生命', dict(price=20, cost=100, value=1, effectType=0, targetMode=0, revive=True, hpPercent=30)),
    (1, u'剑法秘籍', u'可以领悟剑气斩二重', dict(level=1, price=25, cost=150, skillId=4)),
    (3, u'信物', u'一件重要的信物', dict()),
    (5, u'玄铁', u'锻造用的材料', dict(price=10, cost=50)),
    (0, u'遁地符', u'战斗中使用可以逃跑', dict(price=10, cost=40, effectType=0, targetMode=0, flee=True)),
]
SKILLS = [
    (0, u'剑气斩', u'以剑气伤敌，可能灼烧', dict(level=1, prereqId=-1, targetCount=1, costType=0, mpCostFlat=-10, effectType=0, targetMode=3, atkPercent=20, atkFlat=10, statusType=2, statusTurns=2, statusChance=30, effectAnim=7)),
    (1, u'回春术', u'恢复生命并提升防御', dict(level=1, prereqId=-1, targetCount=1, costType=0, mpCostFlat=-15, effectType=1, targetMode=0, hpFlat=80, hpPercent=10, shiftType=2, shiftTurns=3, shiftPercent=20, effectAnim=2)),
    (2, u'铁骨功', u'被动提升体力、防御和躲闪', dict(level=1, prereqId=-1, hpBonus=50, defBonus=10, dodgeBonus=200)),
    (0, u'天雷诀', u'耗费怒气攻击全体敌人', dict(level=1, prereqId=-1, costType=1, rageCostFlat=-50, effectType=0, targetMode=5, atkPercent=50, effectAnim=7)),
    (0, u'剑气斩二重', u'剑气更盛，更易灼烧', dict(level=1, prereqId=0, targetCount=1, costType=0, mpCostFlat=-15, effectType=0, targetMode=3, atkPercent=40, atkFlat=20, statusType=2, statusTurns=2, statusChance=50, effectAnim=7)),
]


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def record(category, index, rec):
    kind, name, desc, f = rec
    lay = LAYOUTS[(category, kind)]
    get = lambda k: f.get(k, 0)
    out = struct.pack('>b', kind) + utf(name) + utf(desc) + struct.pack('>h', index)
    groups = [('bytes', '>b'), ('shorts', '>h'), ('ints', '>i'), ('flags', '>?')]
    for group, fmt in groups:
        names = lay.get(group, [])
        out += struct.pack('>b', len(names))
        for k in names:
            out += struct.pack(fmt, get(k))
    strings = lay.get('strings', [])
    out += struct.pack('>b', len(strings)) + b''.join(utf(f.get(k, u'')) for k in strings)
    out += struct.pack('>b', 0)  # byte tables
    out += struct.pack('>b', lay.get('shortTables', 0)) + b'\0' * lay.get('shortTables', 0)
    aux = lay['aux']
    out += struct.pack('>b', len(aux)) + b''.join(struct.pack('>b', get(k)) for k in aux)
    if category == 2:
        out += struct.pack('>bb', get('lenA'), get('lenB'))
    return out


def main():
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
    if not os.path.isdir(root):
        os.makedirs(root)
    for category, records in enumerate([EQUIPMENT, ITEMS, SKILLS]):
        data = struct.pack('>h', len(records))
        data += b''.join(record(category, i, r) for i, r in enumerate(records))
        with open(os.path.join(root, 'i%d' % category), 'wb') as fh:
            fh.write(data)


if __name__ == '__main__':
    main()
