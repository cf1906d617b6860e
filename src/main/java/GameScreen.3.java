import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	private final byte[] bonusB = { 2, 0, 3, 4, 2, 1 };
	static final String[] resourceNames = new String[] {
	"Game", "Game_title", "Record", "Result", "se_move1",
	"se_menu(select)", "se_attack", "se_receive", "se_toss(beep)", "se_serve",
	"se_bound", "se_gamestart", "se_pass", "select", "Title" };
	private int cameraDepth;
	private short cameraY;
	private byte[] bodyTypeTable;
	private byte[] ballControlTable;
	private final short[] initialTimers = {1408,1536};
	private Random random;
	private int extraKeyStates;
	private int chargeLevel;
	private int flags2;
	private int frameCounter;
	private int[] palette;
	private byte aiFlags;
	private byte gameState;
	private short cursorY;
	private byte[] heightSamples;
	private byte defense;
	private byte[] flags;
	private byte[] animData;
	private short[] spriteXs;
	private short[] cellX;
	private short[] posX;
	private short[] posY;
	private short[] posZ;
	private short[] velX;
	private short[] bulletX;
	private short[] bulletY;
	private short[] anchorX;
	private short[] anchorY;
	private byte[] animState;
	private byte[] animVariant;
	private byte[] animFrame;
	private short[] bounceTable;
	private byte[] frameCountdown;
	private int[] actionFlags2;
	private int[] actionMask;
	private byte[] recordFlags;
	private int[] hitTimes;
	private int[] actionFlags;
	private short[] jumpXs;
	private short[] energy;
	private byte[] bodyType;
	private byte[] ballControl;
	private byte[] actionState;
	private short[] actionTimer;
	private byte[] bonusFlags;
	private byte[] colors;
	private byte[] bgTiles;
	private byte[] animFrame2;
	private byte[] aimAngle;
	private byte[] cellStates;
	private byte[] cellBuf;
	private byte[] blockTimers;
	private byte[] cellTypes2;
	private byte[] delayTimer;
	private short aimDx;
	private short ballVelY;
	private short ballX;
	private short ballY2;
	private byte courtMode;
	private byte bounceCount;
	private byte cooldownEnd;
	private short fxLife;
	int bobY2;

	private void resetPlayer(int p, int x, int y, int flag) {
		setAnchorX(p, x);
		setAnchorY(p, y);
		byte m = heightSamples[flag]; // number of steps for the motion
		// heightSamples[flag] is the step count and must not be 0, or the division throws. With x
		// - posX = 2048 and 8 steps, velX becomes 256 per step. flag must be 0 or 1 to index
		// initialTimers.
		velX[p] = (short) ((x - posX[p]) / m);
		bulletY[p] = (short) ((y - posZ[p]) / m);
		setFlags(p, 64, 65535);
		bulletX[p] = initialTimers[flag];
		cellTypes2[p] = 0;
	}

	private void setTarget(int p, int a, int b) {
		// Case 2 targets (0, 0). With flag 32 set, the default case uses the stored extraKeyStates
		// and flags2 instead of a and b.
		switch (cellStates[p]) {
			case 1:
				setMoveTarget(p, a, b);
			break;
			case 2:
				setMoveTarget(p, 0, 0);
			break;
			default:
				if ((spriteXs[p] & 32) != 0) {
					setMoveTarget(p, extraKeyStates, flags2);
				} else {
					setMoveTarget(p, a, b);
				}
			break;
		}
	}

	private void setMoveTarget(int p, int a, int b) {
		hitTimes[p] = a;
		actionFlags[p] = b;
	}

	// Returns the direction bits that move the player toward its anchor, or 0 once it is there.
	private int computeDirectionBits(int p) {
		if (delayTimer[p] > 0) {
			--delayTimer[p];
			return 0;
		}
		if ((spriteXs[p] & 512) != 0 || (spriteXs[p] & 128) != 0) {
			return 0;
		}

		int i = 0;
		if ((spriteXs[p] & 64) == 0) {
			if (anchorX[p] < posX[p]) { // needs moving to -x
				i |= 8208;
			} else if (anchorX[p] > posX[p]) { // needs moving to +x
				i |= 16448;
			}
			if (anchorY[p] < posZ[p]) { // needs moving to -z
				i |= 4100;
			} else if (anchorY[p] > posZ[p]) { // needs moving to +z
				i |= 33024;
			}
		}
		if (i == 0) {
			// Reaching the anchor, or being in motion with flag 64 set, sets flag 512, which keeps
			// later calls returning 0.
			setFlags(p, 512, 65535);
		}
		return i;
	}

	private int isBeyondNet(int p) {
		int z = posZ[p];
		if (z < 0) {
			z = -z;
		}
		// Compares only the distance from z = 0, so both sides use the same 6912 threshold.
		if (z > 6912) {
			return 1;
		}
		return 0;
	}

	private boolean canAct(int p) {
		return (spriteXs[p] & 64) == 0 && (spriteXs[p] & 128) == 0 && (actionFlags2[p] & 0x800) == 0 && (actionFlags2[p] & 0x1000) == 0 && (actionFlags2[p] & 0x2000) == 0;
	}

	// Returns 1 when the ball is about to arrive and lies outside the area the player can still reach.
	private byte canIntercept(int defIdx) {
		if ((spriteXs[defIdx] & 128) != 0) {
			return 0;
		}
		int t = bounceCount - cooldownEnd;
		if (t > 4) {
			return 0;
		}
		int i = defIdx >> 1; // 0 for near side, non-zero for far side
		if (t > 0) {
			--t;
		} else {
			t = 0;
		}
		// The reach grows with the player's speed over the remaining t - 1 steps. With |velX| =
		// 256 and t = 3, the half-width is 256 * 2 + 2816 = 3328.
		int z = (velX[defIdx] >= 0 ? velX[defIdx] : -velX[defIdx]) * t + 2816;
		int left = posX[defIdx] - z;
		int right = posX[defIdx] + z;
		int n = (bulletY[defIdx] >= 0 ? bulletY[defIdx] : -bulletY[defIdx]) * t;
		int b = n + fxLife;
		int a = n + 5120;
		boolean zOk;
		// The box reaches 5120 plus the motion margin on one side of the player and fxLife plus
		// the margin on the other, mirrored between the two sides.
		if (i == 0) {
			zOk = ballY2 > posZ[defIdx] - a && ballY2 < posZ[defIdx] + b;
		} else {
			zOk = ballY2 < posZ[defIdx] + a && ballY2 > posZ[defIdx] - b;
		}
		boolean xOk = ballX > left && ballX < right;
		if (zOk && xOk) {
			return 0;
		}
		return 1;
	}

	private int classifyRelativeSide(int a, int b, int targetX, int targetY, int r) {
		int d = approxDistance(targetX, targetY, a, b);
		int c = 0, s = 0;
		if (d != 0) {
			c = ((targetX - a) << 8) / d;
			s = ((targetY - b) << 8) / d;
		}
		// Only the z component counts: localY is -s, so with r = 192 a heading mostly toward -y
		// gives 0, mostly toward +y gives 1, and anything else gives 3 (right) or 2 (left). A zero
		// distance leaves s at 0 and so gives a sideways result.
		int localY = (c * 0 + s * -256) >> 8;
		if (localY > r) {
			return 0;
		}
		if (localY < -r) {
			return 1;
		}
		return targetX >= a ? 3 : 2;
	}

	private void setFlags(int p, int setFlags, int clearFlags) {
		// Clearing runs before setting. 65535 leaves every bit, and -65 removes bit 64.
		spriteXs[p] &= clearFlags;
		spriteXs[p] |= setFlags;
	}

	private void updatePair(int sd) {
		int pl = sd + 1, z = 0;
		for (; z < 2; ++z) {
			int path = sd + z;
			if (posY[path] < 0) { // landed
				posY[path] = 0;
				velX[path] = 0;
				bulletX[path] = 0;
				bulletY[path] = 0;
				setFlags(path, 0, -65);
				cellTypes2[path] = 0;
				// -1089 clears bits 0x400 and 0x40 together.
				actionFlags2[path] &= -1089;
				setRole(path, 0);
			}
			// A grounded, free player is stopped in place while courtMode equals the index of the
			// opposite side.
			if (posY[path] <= 0 && courtMode == (path >> 1 ^ 1) && (spriteXs[path] & 64) == 0 && (spriteXs[path] & 128) == 0) {
				resetPlayer(path, posX[path], posZ[path], 0);
				setFlags(path, 1024, 65535);
			}
			if ((actionFlags2[path] & 0x800) != 0 && posY[path] == 0) {
				// 0x800 holds the player in motion (flag 64) for blockTimers more steps, then
				// turns into 0x2000.
				if (blockTimers[path] > 0) {
					setFlags(path, 64, 65535);
					--blockTimers[path];
					continue;
				}
				actionFlags2[path] &= -2049;
				actionFlags2[path] |= 8192;
				setFlags(path, 0, -65);
			}
		}

		// keep the two players of one side from overlapping
		int x0 = posX[sd], z0 = posZ[sd], x1 = posX[pl], z1 = posZ[pl];
		int diffX = x0 - x1;
		int diffZ = z0 - z1;
		int sx = diffX >= 0 ? diffX : -diffX;
		int sz = diffZ >= 0 ? diffZ : -diffZ;
		if (sx < 4096 && sz < 1280) {
			if (velX[sd] == 0 && bulletY[sd] == 0 && velX[pl] == 0 && bulletY[pl] == 0) { // both standing still
				// Both standing still: sd always moves to -x and pl to +x, whichever is on the
				// left. With sd on the left and sx = 1000, gap = 1548 and they end exactly 4096
				// apart.
				int gap = 4096 - sx >> 1;
				x0 -= gap;
				x1 += gap + gap % 2;
			} else {
				// A player is movable only while flag 64 is clear and its role is not 1, 2 or 4.
				boolean movableSd = (spriteXs[sd] & 64) == 0 && recordFlags[sd] != 4 && recordFlags[sd] != 1 && recordFlags[sd] != 2;
				boolean movablePl = (spriteXs[pl] & 64) == 0 && recordFlags[pl] != 4 && recordFlags[pl] != 1 && recordFlags[pl] != 2;
				boolean pushSd;
				// A pushed player is carried by its partner's velocity. If the partner cannot
				// move, the player first undoes its own step, so it carries the whole push.
				if (movablePl) {
					pushSd = movableSd;
				} else {
					x0 -= velX[sd];
					z0 -= bulletY[sd];
					pushSd = true;
				}
				if (pushSd) {
					x0 += velX[pl];
					z0 += bulletY[pl];
					if (bulletY[pl] != 0) {
						// A partner moving in z nudges this player 512 sideways in x, and one
						// moving in x nudges it 160 in z, away from the partner.
						x0 += diffX >= 0 ? 512 : -512;
					}
					if (velX[pl] != 0) {
						z0 += diffZ >= 0 ? 160 : -160;
					}
				}
				boolean pushPl;
				if (movableSd) {
					pushPl = movablePl;
				} else {
					x1 -= velX[pl];
					z1 -= bulletY[pl];
					pushPl = true;
				}
				if (pushPl) {
					x1 += velX[sd];
					z1 += bulletY[sd];
					if (bulletY[sd] != 0) {
						x1 += diffX >= 0 ? -512 : 512;
					}
					if (velX[sd] != 0) {
						z1 += diffZ >= 0 ? -160 : 160;
					}
				}
			}
		}

		// push both players back inside their half of the court
		int cx1, cz1, cx2, cz2;
		if (x0 > 14336) {
			cx1 = 14336 - x0;
		} else if (x0 < -14336) {
			cx1 = -(x0 + 14336);
		} else {
			cx1 = 0;
		}
		if (x1 > 14336) {
			cx2 = 14336 - x1;
		} else if (x1 < -14336) {
			cx2 = -(x1 + 14336);
		} else {
			cx2 = 0;
		}
		switch (sd) {
			case 0:
			case 1:
				if (z0 > 13824) {
					cz1 = 13824 - z0;
				} else if (z0 < 1728) {
					cz1 = 1728 - z0;
				} else {
					cz1 = 0;
				}
				if (z1 > 13824) {
					cz2 = 13824 - z1;
				} else if (z1 < 1728) {
					cz2 = 1728 - z1;
				} else {
					cz2 = 0;
				}
				break;
			default:
				if (z0 > -1728) {
					cz1 = -(z0 + 1728);
				} else if (z0 < -13824) {
					cz1 = -(z0 + 13824);
				} else {
					cz1 = 0;
				}
				if (z1 > -1728) {
					cz2 = -(z1 + 1728);
				} else if (z1 < -13824) {
					cz2 = -(z1 + 13824);
				} else {
					cz2 = 0;
				}
				break;
		}
		x0 += cx1;
		x1 += cx2;
		z0 += cz1;
		z1 += cz2;
		int pushX = x0 - x1;
		int pushZ = z0 - z1;
		// A player clamped against a line passes its correction to the partner, so the pair still
		// separates.
		if ((pushX >= 0 ? pushX : -pushX) < 4096 && (pushZ >= 0 ? pushZ : -pushZ) < 1280) {
			// still overlapping: each player also takes the other's correction
			x0 += cx2;
			x1 += cx1;
			z0 += cz2;
			z1 += cz1;
		}

		// The results are stored as short, so coordinates must stay within the short range.
		posX[sd] = (short) x0;
		posZ[sd] = (short) z0;
		posX[pl] = (short) x1;
		posZ[pl] = (short) z1;
	}

	private void setRole(int index, int n) {
		recordFlags[index] = (byte) n;
	}

	private void setAnimation(int index, int animId, int animVar, int actionMask) {
		// Asking again for the running id never restarts it, even with a different variant.
		if (animState[index] == animId) {
			return;
		}
		animState[index] = (byte) animId;
		animVariant[index] = (byte) animVar;
		animFrame[index] = 0;
		if ((spriteXs[index] & 4) != 0) {
			setFlags(index, 0, -8);
		}
		// Bits held for the previous animation are released before the new mask is taken.
		actionFlags2[index] &= ~this.actionMask[index];
		if (loadFrame(index, animId, animVar, 0) == 0) {
			this.actionMask[index] = 0;
		} else {
			setFlags(index, 7, 65535);
			this.actionMask[index] = actionMask;
		}
	}

	private byte loadFrame(int index, int animId, int animVar, int frameId) {
		// actionState shifts the sprite's screen x: +3 for animation 24, -3 for 25.
		bounceTable[index] = (short) (cellX[index] + actionFrames[animId][frameId]);
		frameCountdown[index] = jumpFrames[animVar][frameId];
		switch (animId) {
			case 24:
				actionState[index] = 3;
			break;
			case 25:
				actionState[index] = -3;
			break;
			default:
				actionState[index] = 0;
			break;
		}
		if (frameCountdown[index] < 0) { // a negative duration marks the frame
			frameCountdown[index] = (byte) -frameCountdown[index];
			return 1;
		}
		return 0;
	}

	private void updatePlayerAi(int p) {
		int i;
		if ((actionFlags2[p] & 0x100) == 0 && (actionFlags2[p] & 0x1000) == 0 && (actionFlags2[p] & 0x2000) == 0 && (actionFlags2[p] & 0x20) == 0) {
			if ((aiFlags & 0x20) == 0) {
				if (flags[p >> 1] > 2) {
					aimAngle[p] = (byte) isBallAhead(posZ[p]);
				} else {
					switch (p) {
						case 0:
						case 1:
							aimAngle[p] = 0;
						break;
						default:
							aimAngle[p] = 1;
						break;
					}
				}
			}
		}
		boolean acting = true;
		// The first set bit in this chain wins, so 0x8 outranks everything below it.
		if ((actionFlags2[p] & 0x8) != 0) {
			setAnimation(p, (p >> 1) + 4, 1, 0x8);
		} else if ((actionFlags2[p] & 0x4) != 0) {
			setAnimation(p, (p >> 1) + 2, 0, 0x4);
		} else if ((actionFlags2[p] & 0x800) != 0) {
			setAnimation(p, (p >> 1) + 35, 9, 0x800);
		} else if ((actionFlags2[p] & 0x400) != 0) {
			setAnimation(p, (p >> 1) + 22, 4, 0x400);
		} else if ((actionFlags2[p] & 0x40) != 0) {
			setAnimation(p, (p >> 1) + 26, 0, 0x40);
		} else if ((actionFlags2[p] & 0x80) != 0) {
			setAnimation(p, (p >> 1) + 28, 5, 0x80);
		} else if ((actionFlags2[p] & 0x100) != 0) {
			setAnimation(p, 18 + aimAngle[p], 0, 0x100);
		} else if ((actionFlags2[p] & 0x10) != 0) {
			setAnimation(p, 16 + aimAngle[p], 4, 0x10);
		} else if ((actionFlags2[p] & 0x2000) != 0) {
			setAnimation(p, 39 + aimAngle[p], 11, 0x2000);
		} else if ((actionFlags2[p] & 0x1000) != 0) {
			setAnimation(p, 37 + aimAngle[p], 10, 0x1000);
		} else if ((actionFlags2[p] & 0x20) != 0) {
			setAnimation(p, 22 + aimAngle[p], 4, 0x20);
		} else if ((actionFlags2[p] & 0x00000002) != 0) {
			int a, v;
			if (cellBuf[p] == 0) {
				aimAngle[p] = (byte) classifyRelativeSide(0, 0, velX[p], bulletY[p], 192);

				int n = bonusB[animData[p >> 1]];
				switch (n) {
					case 1:
					case 2:
						a = 12 + aimAngle[p];
						v = 2;
					break;
					default:
						a = 8 + aimAngle[p];
						v = 3;
					break;
				}
			} else {
				switch (p) {
					case 0:
					case 1:
						aimAngle[p] = (byte) (bulletY[p] > 0 ? 1 : 0);
					break;
					default:
						aimAngle[p] = (byte) (bulletY[p] < 0 ? 0 : 1);
					break;
				}
				a = 6 + aimAngle[p];
				v = 2;
			}

			setAnimation(p, a, v, 0x00000002);
		} else if ((actionFlags2[p] & 0x200) != 0) {
			setAnimation(p, bgTiles[p], animFrame2[p], 512);
			acting = false;
		} else {
			if ((spriteXs[p] & 8) != 0) {
				setFlags(p, 0, -9);
			}
			setAnimation(p, 0 + aimAngle[p], 0, 1);
			acting = false;
		}
		if (courtMode != -1) {
			if (((spriteXs[p] & 64) == 0 || (spriteXs[p] & 1024) != 0) && (spriteXs[p] & 128) == 0) {
				switch (p) {
					case 0:
					case 1:
						i = (byte) (courtMode != 0 ? 33 : 34);
					break;
					default:
						i = (byte) (courtMode != 0 ? 34 : 33);
					break;
				}
				setAnimation(p, (byte) i, 0, 1);
				acting = true;
			}
		}
		// idle animation timer: counts down, then plays a random idle animation
		if (!acting && bonusFlags[p] >= 0) {
			if (bonusFlags[p] > 0) {
				if (frameCounter == 0) {
					--bonusFlags[p];
				}
				if (bonusFlags[p] == 0) {
					actionFlags2[p] |= 0x200;
				}
			} else if (colors[p] > 0) {
				--colors[p];
			} else {
				bonusFlags[p] = -1;
			}
		} else {
			actionFlags2[p] &= -513;
			if (gameState == 4) {
				// The >>> 1 keeps the random value non-negative, so the ranges hold: 20..39 here
				// and 10..14 below.
				bonusFlags[p] = (byte) (20 + (random.nextInt() >>> 1) % 20);
			} else {
				bonusFlags[p] = (byte) (10 + (random.nextInt() >>> 1) % 5);
			}
			if (gameState == 3) {
				colors[p] = (byte) (20 + (random.nextInt() >>> 1) % 15);
				i = (random.nextInt() >>> 1) % 2;
				bgTiles[p] = (byte) (41 + i);
				animFrame2[p] = (byte) (12 + i);
			} else {
				colors[p] = (byte) (30 + (random.nextInt() >>> 1) % 20);
				i = (random.nextInt() >>> 1) % 3;
				bgTiles[p] = (byte) (30 + i);
				animFrame2[p] = (byte) (6 + i);
			}
		}
		// A countdown of 127 freezes the current frame. It also stays 127 after an animation ends,
		// because the return below skips the decrement.
		if (frameCountdown[p] != (byte) 127) { // 127 holds the current frame
			if (frameCountdown[p] == 0) {
				++animFrame[p];
				int animId = animState[p];
				int animVar = animVariant[p];
				int frame = animFrame[p];
				if (jumpFrames[animVar][frame] == 126) { // 126 restarts the animation
					animFrame[p] = 0;
					frame = animFrame[p];
				}
				loadFrame(p, animId, animVar, frame);
				if (jumpFrames[animVar][frame] == 127) { // 127 ends the animation
					if ((spriteXs[p] & 4) != 0) {
						setFlags(p, 0, -8);
					}
					actionFlags2[p] &= ~actionMask[p];
					return;
				}
			}
			--frameCountdown[p];
		}
	}

	private void projectToScreen(Graphics graphics, int index) {
		int spriteLeft = this.jumpXs[index] - this.bodyType[index];
		int spriteTop = this.energy[index] - this.ballControl[index];
		if (spriteLeft < 0) {
			int clip = 0;
		}

		if (spriteTop < 0) {
			int clip = 0;
		}

		spriteLeft = this.jumpXs[index] - 13;
		spriteTop = this.actionTimer[index] - 6;
		if (spriteLeft < 0) {
			int clip = 0;
		}

		if (spriteTop < 0) {
			int clip = 0;
		}

		// perspective projection of the player's world position
		short z = this.posZ[index];
		// depth must stay non-zero. With posX = 2560 and depth = 100, x = (2560 * 500 / 100 >> 8)
		// + 61 = 111, before actionState.
		int depth = this.cameraDepth - (z >> 8);
		this.jumpXs[index] = (short) ((this.posX[index] * 500 / depth >> 8) + 61 + this.actionState[index]);
		this.energy[index] = (short) ((z * 500 / depth - this.posY[index] * 500 / depth >> 8) + this.cameraY);
		// This is the same projection with zero height, so it gives the ground point under the
		// player.
		this.actionTimer[index] = (short) ((z * 500 / depth - 0 / depth >> 8) + this.cameraY);
		z = this.bounceTable[index];
		this.bodyType[index] = this.bodyTypeTable[z];
		this.ballControl[index] = this.ballControlTable[z];
	}
}
