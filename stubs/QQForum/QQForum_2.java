/*
 * Stand-in for the outside QQ forum / ranking library, which is not available. It is not the
 * real service: enterPage shows a plain page of its own (the scores kept here) until the right
 * soft key is pressed, uploadUserData keeps the uploaded scores in memory (best score per
 * nickname), and getRankData answers with them, best first, in the "score|nickname" rows joined
 * by "|#|" that the game parses. Every answer is {"0", text} and is announced with notifyInfo(1).
 */
package QQForum;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class QQForum_2 {
    // A ranking answer always holds this many rows; empty places are "-|-".
    private static final int RANK_ROWS = 10;
    // Right soft key code of MicroEmulator's default device.
    private static final int BACK_KEY = -7;

    private final Display display;
    private final String nickname;
    private final Vector names = new Vector();
    private final Vector scores = new Vector();
    private String[] response;
    private volatile boolean inPage;

    /**
     * config, channel, the screen size, the two codes and extra are what the real library needs
     * to reach its server; the stand-in keeps none of them. user names the player on the board;
     * with no name given (the game passes an empty one) the player is "玩家", as the game reads
     * a row's nickname as its second field.
     */
    public QQForum_2(MIDlet midlet, Object config, Display display, Object user, Object channel,
            int width, int height, int gameCode, int channelCode, String extra) {
        this.display = display != null ? display : Display.getDisplay(midlet);
        this.nickname = user != null && user.toString().length() > 0 ? user.toString() : "玩家";
    }

    public void enterPage(int page) {
        inPage = true;
        display.setCurrent(new Page(display.getCurrent()));
    }

    public boolean isInForumBBS() {
        return inPage;
    }

    public void getRankData(int type, InfoListener listener) {
        StringBuffer data = new StringBuffer();
        synchronized (scores) {
            for (int i = 0; i < RANK_ROWS; i++) {
                if (i > 0) {
                    data.append("|#|");
                }
                if (i < scores.size()) {
                    data.append(scores.elementAt(i)).append('|').append(names.elementAt(i));
                } else {
                    data.append("-|-");
                }
            }
        }
        answer(data.toString(), listener);
    }

    public void uploadUserData(int score, String s1, int i1, int i2, String s2, String s3, String s4,
            InfoListener listener) {
        int rank;
        synchronized (scores) {
            int at = names.indexOf(nickname);
            if (at >= 0 && ((Integer) scores.elementAt(at)).intValue() < score) {
                names.removeElementAt(at);
                scores.removeElementAt(at);
                at = -1;
            }
            if (at < 0) {
                at = 0;
                while (at < scores.size() && ((Integer) scores.elementAt(at)).intValue() >= score) {
                    at++;
                }
                names.insertElementAt(nickname, at);
                scores.insertElementAt(new Integer(score), at);
            }
            rank = at + 1;
        }
        answer("积分上传成功|当前排名第" + rank + "名", listener);
    }

    public String[] getServerRespone() {
        return response;
    }

    private void answer(String text, InfoListener listener) {
        response = new String[]{"0", text};
        listener.notifyInfo(1);
    }

    // The page: the kept scores, best first, and a back label on the right soft key.
    private class Page extends Canvas {
        private final Displayable previous;

        Page(Displayable previous) {
            this.previous = previous;
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            int lineH = g.getFont().getHeight() + 2;
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xFFFFFF);
            g.drawString("QQ社区", w / 2, 4, Graphics.TOP | Graphics.HCENTER);
            synchronized (scores) {
                for (int i = 0; i < scores.size(); i++) {
                    g.drawString((i + 1) + ". " + names.elementAt(i) + "  " + scores.elementAt(i),
                            10, 8 + lineH * (i + 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            g.drawString("返回", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }

        protected void keyPressed(int keyCode) {
            if (keyCode == BACK_KEY) {
                display.setCurrent(previous);
                inPage = false;
            }
        }
    }
}
