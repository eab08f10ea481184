/*
 * Forwards every call to the static method of the same name on GameCore, passing arguments through
 * unchanged and returning the core's result as is. It holds no state of its own, so any ordering,
 * such as calling startGame before stopGame, is whatever GameCore requires. Subclassing GameBase
 * lets callers reach the shared static core through an instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameFacade extends GameBase{
	public String getText() {
		return GameCore.getText();
	}

   	public boolean isReady() {
		return GameCore.isReady();
	}
   	public String[] getTexts() {
		return GameCore.getTexts();
	}
   	public int getCount() {
		return GameCore.getCount();
	}
   	public int getValue() {
		return GameCore.getValue();
	}
  	public int getIndex() {
		return GameCore.getIndex();
	}
   	public String getLabel() {
		return GameCore.getLabel();
	}
   	public String getCaption() {
		return GameCore.getCaption();
	}
   	public String getDescription() {
		return GameCore.getDescription();
	}
   	public String getSummary() {
		return GameCore.getSummary();
	}
 	/**
 	 * The index is passed straight on with no range check here, so an out-of-range value is
 	 * handled, or not, by GameCore.getAt.
 	 */
 	public int getAt(int index) {
		return GameCore.getAt(index);
	}
   	public MIDlet getApp() {
		return GameCore.getApp();
	}
   	/**
   	 * Starting and stopping the game change state held in GameCore, not in this instance, so every
   	 * GameFacade object sees the same result.
   	 */
   	public void startGame() {
		GameCore.startGame();
	}
   	public Graphics getGraphics() {
		return GameCore.getGraphics();
	}
  	public void stopGame() {
		GameCore.stopGame();
	}
   	public int getLevel() {
		return GameCore.getLevel();
	}
   	public String getName() {
		return GameCore.getName();
	}
   	public boolean isActive() {
		return GameCore.isActive();
	}
   	public int getScore() {
		return GameCore.getScore();
	}
   	public boolean hasPending() {
		return GameCore.hasPending();
	}
   	public boolean isPaused() {
		return GameCore.isPaused();
	}
   	public boolean checkFlag(int flag) {
		return GameCore.checkFlag(flag);
	}
   	public boolean isOver() {
		return GameCore.isOver();
	}
   	public void setSound(boolean enabled) {
		GameCore.setSound(enabled);
	}
   	public int getGold() {
		return GameCore.getGold();
	}
  	public int getHealth() {
		return GameCore.getHealth();
	}
   	public int getMana() {
		return GameCore.getMana();
	}
   	public void refresh() {
		GameCore.refresh();
	}
   	public int getLives() {
		return GameCore.getLives();
	}
   	public int getStage() {
		return GameCore.getStage();
	}
  	/**
  	 * Arguments pass straight through. Line splitting and the wrap after chars characters are entirely
  	 * GameCore's behaviour.
  	 */
  	public String[] splitText(String text, char sep, int chars) {
		return GameCore.splitText(text, sep, chars);
	}
   	public int getWidth() {
		return GameCore.getWidth();
	}
   	public int getHeight() {
		return GameCore.getHeight();
	}
   	public Graphics getCanvas() {
		return GameCore.getCanvas();
	}
   	public void render() {
		GameCore.render();
	}
   	/**
   	 * All four arguments keep their order, so text comes before title and duration before style,
   	 * matching the GameCore signature.
   	 */
   	public void showMessage(String text, String title, int duration, int style) {
		GameCore.showMessage(text, title, duration, style);
	}
  	public int getX() {
		return GameCore.getX();
	}
   	public int getY() {
		return GameCore.getY();
	}
   	public int getSpeed() {
		return GameCore.getSpeed();
	}
   	public int getRank() {
		return GameCore.getRank();
	}
   	public int getTime() {
		return GameCore.getTime();
	}
}
