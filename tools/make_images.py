#!/usr/bin/env python3
"""Writes the blank placeholder images of the menus and screens (GameScreen, GameMenu, the battle
screen's bars and number fonts, the QQForum stand-in) into src/main/resources.

Each image is one uniform colour (or a see-through one for overlays), sized so that every
drawRegion of its drawing code stays inside it: band counts (the sheet's height or width divided
by N), glyph maps and fixed cut widths. The line after each name tells the rule.

Run from the repository root: python3 tools/make_images.py
"""
from datafile import png
import make_items

DARK = (40, 48, 64, 255)        # backdrops and bars behind light text
PANEL = (57, 87, 72, 255)       # the menu card colour (GameScreen.cardColors[0])
FRAME = (40, 60, 50, 255)       # corners and frame pieces
LIGHT = (210, 215, 180, 255)    # buttons and tabs under dark text
ACTIVE = (60, 100, 70, 255)     # selected tabs under light text
TITLE = (200, 180, 120, 255)    # title bands
GOLD = (230, 190, 50, 255)
FONT = (240, 240, 230, 255)     # number-font glyphs

# Number fonts (GameScreen.iconPaths / iconSizes, fonts 3-9): glyph g is cut at x = g * width.
# GameMenu.encodeText maps ' ' 0, '0'-'9' 1-10, '/' 11, '+' ':' 12, '-' 13, '%' 14, '.' 15,
# and three battle words 14-17, so a sheet holds 18 glyphs.
GLYPHS = 18
FONTS = [
    ("/u_32.png", 5, 5, FONT),              # font 3: battle party bar hp/mp
    ("/u_17.png", 6, 7, FONT),              # font 4: item counts, levels, bonuses
    ("/u_15.png", 6, 7, FONT),              # font 5: stat values
    ("/u_26.png", 6, 7, FONT),              # font 6: selected save-slot name
    ("/u_48.png", 14, 19, (230, 60, 50, 255)),   # font 7: damage popup
    ("/u_50.png", 14, 33, (250, 150, 40, 255)),  # font 8: critical hit / dodge popup
    ("/u_49.png", 11, 13, (90, 210, 90, 255)),   # font 9: healing popup
]

# Icon strip: item.value is the icon index (aux byte + a per-kind base, UnitDataLoader.createItem).
ICON_BASES = [[100, 103, 106, 115, 118, 118], [136, 125, 136, 125, 143, 143], [152, 152, 152, 152]]


def icon_count():
    top = 0
    for category, records in enumerate([make_items.EQUIPMENT, make_items.ITEMS, make_items.SKILLS]):
        for kind, _name, _desc, fields in records:
            top = max(top, ICON_BASES[category][kind] + fields.get("value", 0))
    return top + 1


IMAGES = [
    # main menu (GameScreen.drawMainMenu)
    ("/fengmian.png", 240, 320, (24, 32, 56, 255)),   # cover, drawn whole and centred
    ("/u_54.png", 80, 12 * 16, TITLE),                 # 12 bands, one per GameMenu.mainMenuItems
    ("/u_55.png", 8, 12, (240, 220, 140, 255)),        # arrows beside the entry
    # menu page frame (drawTopBar / drawBottomBar)
    ("/u_3.png", 20, 20, FRAME),                       # top corners; the card starts at half its height
    ("/u_5.png", 16, 16, PANEL),                       # card texture, tiled
    ("/u_11.png", 80, 7 * 14, TITLE),                  # 7 title bands (titles 0-6)
    ("/u_52.png", 80, 3 * 14, TITLE),                  # 3 title bands (titles 7-9)
    ("/u_4.png", 40, 20, LIGHT),                       # 确定/返回 button, dark text on it
    ("/u_02.png", 15, 3 * 15, LIGHT),                  # corner icons 10 and 12: 15x15 bands
    # dialogs and panels
    ("/ui_1.png", 6, 6, (150, 110, 60, 255)),          # name panel corners
    ("/ui_2.png", 16, 16, (225, 215, 180, 255)),       # 9-slice text panel, quarters 8x8
    ("/u_8.png", 6, 6, (60, 90, 50, 255)),             # dialog panel corners (smallest panel 24 high)
    ("/u_27.png", 60, 14, (250, 240, 170, 255)),       # selected-row highlight
    ("/u_9.png", 6, 6, (255, 220, 0, 255)),            # corner marks of a selected row
    ("/u_12.png", 22, 22, (255, 230, 0, 110)),         # grid cursor over a 20x20 slot, see-through
    ("/u_10.png", 12, 8, (200, 200, 160, 255)),        # scroll bar: cap x 0-5, knob x 6-11
    ("/u_40.png", 8, 12, (230, 220, 150, 255)),        # slider arrows
    ("/u_14.png", 38, 9, (50, 60, 50, 255)),           # value frame inside a 69x13 stat bar
    ("/u_41.png", 12, 12, GOLD),                       # coin
    ("/u_37.png", 12, 12, (70, 120, 220, 255)),        # energy icon
    # side menu (drawSideMenu with w 176, h 44)
    ("/u_28.png", 8, 22, FRAME),                       # corners, drawn at y 0 and at its height
    ("/u_30.png", 156, 20, (90, 120, 90, 255)),        # tab strip: cut 0..w-20 = 156 wide, 6 tabs of 26
    ("/u_29.png", 13, 38, (230, 220, 150, 255)),       # selected-tab frame, drawn twice: step 26
    ("/u_2.png", 26, 6 * 8, (220, 230, 200, 255)),     # 6 label bands
    # tabs
    ("/u_13.png", 36, 18, ACTIVE),                     # active tab; its width + 2 is the tab step
    ("/u_6.png", 36, 16, LIGHT),                       # inactive tab; its height + 2 is the list step
    ("/u_7.png", 40, 16, ACTIVE),                      # active list tab
    # quests, forge, skill list
    ("/u_16.png", 40, 3 * 20, (170, 40, 40, 255)),     # 3 stamp bands: pending, done, claimed
    ("/u_33.png", 60, 2 * 20, (170, 120, 60, 255)),    # 2 forge button bands
    ("/u_34.png", 16, 6, (120, 90, 60, 255)),          # panel top border, tiled
    ("/u_35.png", 16, 6, (120, 90, 60, 255)),          # panel bottom border, tiled
    # battle screen bars (drawCaptionBar, drawPartyStats, drawRoleStatus)
    ("/u_18.png", 16, 25, DARK),                       # top bar tile, 25 high
    ("/u_19.png", 16, 54, DARK),                       # bottom bar tile, 54 high
    ("/u_24.png", 40, 44, (60, 70, 90, 255)),          # party member frame; 4 fit across 240
    ("/u_36.png", 40, 44, (110, 120, 60, 255)),        # frame of the acting member
    ("/u_25.png", 32, 3 * 4, (180, 70, 60, 255)),      # 3 bands: bar back, hp, mp
    ("/u_39.png", 3 * 20, 20, (90, 110, 140, 255)),    # 3 small faces, by tier
    ("/u_22.png", 100, 40, (50, 60, 80, 255)),         # status plate
    ("/u_53.png", 40, 40, (120, 60, 60, 255)),         # enemy face
    ("/u_38.png", 3 * 40, 40, (90, 110, 140, 255)),    # 3 faces, by tier
    ("/u_20.png", 136, 18, (60, 70, 90, 255)),         # gauge label frame; mp row at its height + 2
    ("/u_23.png", 24, 2 * 8, (220, 220, 200, 255)),    # 2 gauge name bands: hp, mp
    ("/u_21.png", 96, 3 * 5, (180, 70, 60, 255)),      # 3 bands: bar back, hp, mp
    ("/u_47.png", 2 * 20, 36, (200, 150, 60, 255)),    # rage gourd: empty and full halves
    # story screens (GameMenu)
    ("/bg.png", 240, 320, (16, 16, 24, 255)),          # title picture
    ("/tou.png", 240, 40, (120, 30, 30, 255)),         # banner, slides in 120 px twice
    ("/a_sudu.png", 80, 80, (255, 255, 255, 60)),      # corner speed lines, see-through
    ("/lizi.png", 3 * 4, 4, (255, 240, 200, 255)),     # 3 particle frames
    # ranking page of the QQForum stand-in, tiled over 240x320
    ("/QQForum/background.png", 240, 320, (20, 30, 50, 255)),
]

# CG pictures: the credits strip moves 4 px a frame and wraps only when -dx equals the width.
CG_COLOURS = [(60, 40, 40, 255), (40, 60, 40, 255), (40, 40, 70, 255), (70, 60, 30, 255), (50, 30, 60, 255)]


def main():
    for name, w, h, rgba in IMAGES:
        png(name, w, h, rgba)
    for name, w, h, rgba in FONTS:
        png(name, w * GLYPHS, h, rgba)
    for n, rgba in enumerate(CG_COLOURS):
        png("/cg%d.png" % (n + 1), 160, 140, rgba)
    png("/tubiao.png", 16 * icon_count(), 16, (150, 130, 90, 255))


if __name__ == "__main__":
    main()
