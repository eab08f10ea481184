/*
 * Stand-in for the outside QQ forum / ranking library, which is not available. Only the member
 * that the game calls is here: the library calls notifyInfo(1) when an answer is ready to be
 * read with QQForum_2.getServerRespone().
 */
package QQForum;

public interface InfoListener {
    void notifyInfo(int event);
}
