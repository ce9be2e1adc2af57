/*
 * Holds a sprite together with a 16-bit x and y packed into one int and a flags byte read from a
 * stream; its hit, collision and action hooks do nothing here.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

class SpriteRecord {
	public Sprite sprite;

	private short flags;

	private int coords;

	public SpriteRecord(Sprite sprite) {
		this.sprite = sprite;
		this.flags &= ~0xFF00;
		this.flags |= 0xFFFFFF00;
	}

	/**
	 * x is the low half and y the high half, each sign-extended.
	 */
	public final short getX() {
		return (short) this.coords;
	}

	public final short getY() {
		return (short) (this.coords >> 16);
	}

	public final void setX(int value) {
		this.coords &= 0xFFFF0000;
		this.coords |= value & 0xFFFF;
	}

	public final void setY(int value) {
		this.coords &= 65535;
		this.coords |= value << 16;
	}

	public final short getFlags() {
		return (short) (this.flags >> 8 & 0xFF);
	}

	/**
	 * Reads seven bytes: x and y as shorts, a low flag byte, the byte returned by getFlags, and
	 * one more byte that is skipped.
	 */
	public void read(DataInputStream is) throws IOException {
		this.coords &= 0xFFFF0000;
		this.coords |= is.readShort();
		this.coords &= 65535;
		this.coords |= is.readShort() << 16;
		this.flags &= 0xFFFFFF00;
		this.flags |= is.readByte();
		this.flags &= 0xFFFF00FF;

		this.flags |= is.readByte() << 8 & 0xFFFF;
		is.readByte();
	}

	public void handleHit(int tx, int ty, int flags) {
	}

	public boolean collidesWith(Obstacle obstacle) {
		return false;
	}

	public void onAction(int value) {
	}
}
