import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	private final byte
	ImagePartsData2[][] = {
		{ 8, 9, 10, 10 },
		{ 13, 14, 14 },
		{ 6, 7, 7 },
		{ 11, 12, 12 },
		{ 22 },
		{ 23, 22, 0 },
		{ 24 },
		{ 25, 26, 0 },
		{ 27 },
		{ 28, 29, 0 }
	},

	ImagePartsData3[][] = {
		{ -2, -2, -2, 127 },
		{ -2, -2, 127 },
		{ -2, -3, 127 },
		{ -2, -3, 127 },
		{ 127 },
		{ 5, 5, 126 },
		{ 127 },
		{ 5, 5, 126 },
		{ 127 },
		{ 5, 5, 126 }
	};

	private final byte hitOffsetTable[] = { 0, 15, 30, 45 };
	private final byte hitRangeTable[] = { 10, 35, 50, 35 };

	private final byte bonusTable2[] = { 2, 4, 2, 0, 1, 1 };
	private final short bonusTable0[] = { 3300, 3400, 3500, 3600, 3700 };
	private final short bonusTable1[] = { 450, 475, 500, 525, 550 };
	static final String resourceNames[] = {
		"Game", "Game_title", "Record", "Result", "se_move1",
		"se_menu(select)", "se_attack", "se_receive", "se_toss(beep)",
		"se_serve", "se_bound", "se_gamestart", "se_pass", "select", "Title"
	};

	private byte cellTypes[];
	private byte cellLevels[];
	private byte mode;
	private Random random;
	private Font font;
	private int chargeLevel;
	private int flags2;
	private int palette[];
	private byte aiFlags;
	private byte chargeLevel2;
	private byte difficulty2;
	private byte hintCount;
	private int candidates[];
	private int candidateKeys[];
	private byte boxTop;
	private byte fadeLevel;
	private short cursorX4;
	private short velY;
	private byte dialogChoice;
	private byte dialogState;
	private short aimOffsets[];
	private byte defense;
	private byte combo;
	private byte flags[];
	private byte currentUnit[];
	private byte hint[];
	private byte missFlags[];
	private byte animData[];
	private short spriteXs[];
	private short posX[];
	private short posY[];
	private short posZ[];
	private short velX[];
	private short bulletY[];
	private short anchorX[];
	private short anchorY[];
	private int actionFlags2[];
	private byte recordFlags[];
	private byte aimAngle[];
	private byte cellStates[];
	private byte idleLimit[];
	private byte animState2[];
	private int aimX;
	private short aimHeight;
	private int ballZ;
	private short aimDx;
	private short ballVelY;
	private short aimDy;
	private short ballX;
	private short ballY2;
	private byte bounceCount;
	private short aimX2;
	private byte fxType;
	private short fxLife;
	private boolean fireRequested;
	private byte activeFlags[];
	private byte itemCounts[];
	private byte itemFlags[];
	private short itemX[];
	private byte data[];
	private short cpuXs[];
	private short cpuYs[];
	private short cpuSpeeds[];
	private short cpuTimes[];
	private short cpuStates[];
	private byte cpuFlags[];
	private byte cpuTargets[];
	private byte cpuLevel;
	private byte cpuState;
	private boolean itemActive[];
	String statusText;
	int bobY1;
	int bobY2;

	// 候補を評価値順に並べ替え、難易度に応じた確率で一つ選ぶ
	private int pickFireAngle(int side, int unit, int target, int mode) {
		int count;
		if (mode == 2) {
			candidates[0] = 128;
			candidates[1] = 512;
			candidates[2] = 33024;
			count = 3;
		} else {
			candidates[0] = 8208;
			candidates[1] = 16448;
			candidates[2] = 4100;
			candidates[3] = 2;
			candidates[4] = 8;
			candidates[5] = 65568;
			if (mode == 0) {
				candidates[6] = 128;
				candidates[7] = 512;
				candidates[8] = 33024;
				count = 9;
			} else {
				count = 6;
			}
		}

		for (int idx = 0; idx < count; idx++) {
			// Modes 0 and 1 share the first six candidates. Modes 0 and 2 share the last three.
			candidateKeys[idx] = planFire(side, candidates[idx], 1, 0);
		}

		// This is an insertion sort by key, lowest first. The strict > keeps equal keys in their
		// original order.
		for (int idx = 1; idx < count; idx++) {
			int cand = candidates[idx];
			int key = candidateKeys[idx];
			int pos;
			for (pos = idx - 1; pos >= 0 && candidateKeys[pos] > key; pos--) {
				candidates[pos + 1] = candidates[pos];
				candidateKeys[pos + 1] = candidateKeys[pos];
			}

			candidates[pos + 1] = cand;
			candidateKeys[pos + 1] = key;
		}

		// The roll picks a band. Below low returns the highest-keyed candidate, below high a
		// random middle one, otherwise the lowest-keyed. With difficulty2 = 1 and aiFlags bit 1
		// clear, low = 15 and high = 50, so rolls 0-14, 15-49 and 50-99 fall in the three bands.
		int low = (aiFlags & 1) == 0 ? 0 : 20;
		// Shifting out the sign bit keeps the remainder in 0..99, since nextInt() alone can be
		// negative. Every roll in this class does the same.
		int roll = (random.nextInt() >>> 1) % 100;
		int high;
		if (side == 1) {
			low += this.hitOffsetTable[this.difficulty2];
			high = low + this.hitRangeTable[this.difficulty2];
		} else {
			low += 15;
			high = low + 30;
		}
		// low is never negative, so a roll of -1 always falls in the first band and mode 2 always
		// takes the highest key.
		if (mode == 2) { roll = -1; }
		int pick;
		if (roll < low) {
			pick = count - 1;
		} else if (roll < high) {
			// Only middle entries at least 1024 below the top key stay, compacted into slots
			// 1..n-1. Slot 0 and the top entry never enter the draw, and if none stay, pick falls
			// back to slot 0.
			int cap = candidateKeys[count - 1] - 1024;
			int n = 1;
			count--;
			for (int k = 1; k < count; k++) {
				if (candidateKeys[k] <= cap) {
					candidates[n] = candidates[k];
					n++;
				}
			}
			pick = (n > 1) ? ((random.nextInt() >>> 1) % (n - 1) + 1) : 0;
		} else {
			pick = 0;
		}
		return candidates[pick];
	}

	/**
	 * This only acts while flags[side] <= 2. Example with ballX at -2000: the unit with the larger
	 * x goes to 8752 and the other to -5584, keeping them 14336 apart.
	 */
	private void aimAtTarget(int side, int unit, int other) {
		if (flags[side] <= 2) {
			int dir;
			if (flags[side ^ 1] == 5) {
				if (recordFlags[unit] != 0) {
					return;
				}

				if (ballX < -7168) {
					dir = posX[unit] >= posX[other] ? 1792 : -8960;
				} else if (ballX > 7168) {
					dir = posX[unit] <= posX[other] ? -1792 : 8960;
				} else if (ballX < 0) {
					dir = (posX[unit] >= posX[other]) ? (ballX + 10752) : (ballX - 3584);
				} else {
					dir = (posX[unit] >= posX[other]) ? (ballX + 3584) : (ballX - 10752);
				}
			} else {
				dir = (posX[other] < 0) ? 7168 : -7168;
			}

			setAnchorX(unit, dir);
			if (side == 0) {
				if (posZ[unit] != 5184) {
					setAnchorY(unit, 5184);
				}
			} else if (posZ[unit] != -5184) {
				setAnchorY(unit, -5184);
			}
		}
	}

	// モーションの選択と移動
	private void takeTurn(int side) {
		if (side == 0) {
			switch (flags[side]) {
			case 2:
			case 3:
				// Flag bit 1 flips hint on every side-0 turn in states 2 and 3. hint later chooses
				// action 2 over action 1.
				if ((flags2 & 1) != 0) {
					hint[side] ^= 1;
				}
				break;
			}
		}

		byte unit = currentUnit[side];
		int opp = side ^ 1;
		byte intercept = 0;
		byte action = 0;
		switch (flags[side]) {
		case 0:
			setUnitPose(unit, 2, 65535);
			int offsetX = side != 0 ? 128 : 65408;
			setBallState(posX[unit], posY[unit] + 1024, posZ[unit] + offsetX);
			setGravity(0, 0);
			setRole(unit, 1);
			break;

		case 3:
			byte neighbor;
			switch (unit) {
			case 0: neighbor = 1; break;
			case 1: neighbor = 0; break;
			case 2: neighbor = 3; break;
			default: neighbor = 2; break;
			}

			// With the flip at the start of each pass, the first unit tested is the pair member
			// with the smaller posZ on side 0, or the larger on side 1. The second pass tests the
			// other member.
			if (side == 0) {
				if (posZ[unit] > posZ[neighbor]) {
					neighbor = unit;
				}
			} else if (posZ[unit] < posZ[neighbor]) {
				neighbor = unit;
			}

			// A hit breaks out of this loop, so at most one member of the pair takes the ball.
			for (int pass = 0; pass < 2; pass++) {
				switch (neighbor) {
				case 0: neighbor = 1; break;
				case 1: neighbor = 0; break;
				case 2: neighbor = 3; break;
				default: neighbor = 2; break;
				}

				if (recordFlags[neighbor] == 7) {
					animState2[neighbor] = 6;
					int hit = tryHitPlayer(neighbor, 0);
					if (hit != 0) { restoreBall(); }
					if (hit == 1) {
						action = 4;
						unit = neighbor;
						break;
					} else if (hit == 2 || hit == 3 || hit == 4) {
						// animData indexes bonusTable2, so it must stay 0..5. The table's values
						// 0..4 also index the five-entry bonusTable0 and bonusTable1 further down.
						if (bonusTable2[animData[side]] >= bonusTable2[animData[opp]] && hit != 4) {
							action = (byte)((hit != 2) ? 5 : 3);
						} else {
							playSound(5, 1);
							actionFlags2[neighbor] |= 2048;
							bulletY[neighbor] = (short)((side != 0) ? -96 : 96);
							idleLimit[neighbor] = 5;
							setRole(neighbor, 0);
							int nextUnit;
							switch (neighbor) {
							case 0: nextUnit = 1; break;
							case 1: nextUnit = 0; break;
							case 2: nextUnit = 3; break;
							default: nextUnit = 2; break;
							}
							setAnchorX(nextUnit, ballX);
							setAnchorY(nextUnit, ballY2);
							spawnSprite(4, aimX, aimHeight, posZ[neighbor] + (byte)((side != 0) ? 64 : -64), 3, false);
							action = 7;
						}

						unit = neighbor;
						break;
					}
				}

				if ((spriteXs[neighbor] & 64) == 0) {
					animState2[neighbor] = (byte)(((spriteXs[neighbor] & 128) != 0) ? 3 : 2);
					int hit = tryHitPlayer(neighbor, 0);
					if (hit != 0) { restoreBall(); }
					if (hit >= 1) {
						if (this.fxType == 1) {
							actionFlags2[neighbor] |= 4096;
							aimAngle[neighbor] = (byte)isBallAhead(posZ[neighbor]);
							spawnSprite(4, aimX, aimHeight, posZ[neighbor] + (byte)((side != 0) ? 64 : -64), 3, false);
							action = 1;
						} else {
							if ((spriteXs[neighbor] & 128) == 0) {
								actionFlags2[neighbor] |= (hit != 1) ? 32 : 16;
							}

							action = (byte)((this.hint[side] != 0) ? 2 : 1);
						}

						unit = neighbor;
						break;
					}

					if (unit == neighbor && (aiFlags & 8) != 0 && !fireRequested) {
						intercept = canIntercept(neighbor);
					}
				}
			}

			if (action != 0) {
				fxLife = 320;
			}
			break;

		case 4:
			animState2[unit] = (byte)(((spriteXs[unit] & 128) != 0) ? 3 : 4);
			int hit = tryHitPlayer(unit, 0);

			if ((aiFlags & 16) != 0) { intercept = canIntercept(unit); }

			if (hit != 0) {
				restoreBall();
				if ((spriteXs[unit] & 128) == 0) {
					actionFlags2[unit] |= (hit != 1) ? 32 : 16;
				}
				action = 2;
			}
			break;

		case 6:
			animState2[unit] = (byte)(((spriteXs[unit] & 128) != 0) ? 3 : 4);

			if (tryHitPlayer(unit, 0) != 0) {
				restoreBall();
				actionFlags2[unit] |= 32;
				action = 6;
			}
			break;
		}

		switch (action) {
		case 1:
		case 2:
			if ((spriteXs[unit] & 128) != 0 && (spriteXs[unit] & 32) != 0) { combo++; }
			break;
		}

		int other;
		switch (unit) {
		case 0: other = 1; break;
		case 1: other = 0; break;
		case 2: other = 3; break;
		default: other = 2; break;
		}

		// Action 1 falls back to 6 when the partner has flag 2048, 4096 or 8192 set, unless fxType
		// is 1.
		if (action == 1) {
			if (
				(actionFlags2[other] & 2048) != 0
					|| (actionFlags2[other] & 4096) != 0
					|| (actionFlags2[other] & 8192) != 0
			) {
				if (fxType != 1) { action = 6; }
			}
		} else if (action == 2 && !canAct(other) && fxType != 1) {
			action = 6;
		}

		// This runs after the fallbacks, so action 6 also hands the turn to the partner.
		if (action != 0) {
			currentUnit[side] = (byte)other;
		}

		switch (action) {
		case 1:
			randomizeJitter(side, 4);
			// Example: posZ 12000 gives 5088, while posZ 8000 gives 1088, which is raised to 3456.
			// The sign then keeps the anchor on this side.
			int dist = (posZ[unit] >= 0) ? posZ[unit] : -posZ[unit];
			dist -= 6912;
			if (dist < 3456) { dist = 3456; }
			if (side == 1) { dist = -dist; }

			setAnchorX(unit, posX[unit]);
			setAnchorY(unit, dist);

			int tx = posX[other];
			int ty = posZ[other];
			short turnRate;
			short speed;
			if (fxType == 1) {
				// jx lies in -10752..10751 with a magnitude of at least 3584, so the target always
				// shifts sideways. The clamps keep it within x ±14336 and on this side's half of
				// z.
				int jx = (random.nextInt() >>> 1) % 21504 - 10752;
				if ((jx >= 0 ? jx : -jx) < 3584) {
					jx = (jx >= 0) ? 3584 : -3584;
				}
				tx += jx;

				int jy = (random.nextInt() >>> 1) % 13824 - 6912;
				if ((jy >= 0 ? jy : -jy) < 3456) {
					jy = (jy >= 0) ? 3456 : -3456;
				}
				ty += jy;

				if (tx > 14336) {
					tx = 14336;
				} else if (tx < -14336) {
					tx = -14336;
				}

				if (side == 0) {
					if (ty > 13824) {
						ty = 13824;
					} else if (ty < 1728) {
						ty = 1728;
					}
				} else if (ty > -1728) {
					ty = -1728;
				} else if (ty < -13824) {
					ty = -13824;
				}

				byte speedIdx = this.bonusTable2[this.animData[opp]];
				turnRate = this.bonusTable0[speedIdx];
				speed = this.bonusTable1[speedIdx];
			} else {
				turnRate = 2560;
				speed = 384;
			}

			setAnchorX(other, tx);
			setAnchorY(other, ty);
			setGravity(turnRate, speed);
			planTrajectory(anchorX[other], 0, anchorY[other], 0);

			if ((actionFlags2[unit] & 32) != 0) {
				aimAngle[unit] = (byte)isBallAhead(posZ[unit]);
				playSound(4, 1);
			} else {
				playSound(3, 1);
			}

			setRole(unit, 0);
			setRole(other, 4);
			chooseAction(side, 4);
			break;

		case 2: {
			randomizeJitter(side, 0);
			// Example: with the partner at |posZ| 10000, missFlags becomes 1 and tx = 2832 is
			// raised to 7168, so ty = 7104. missFlags indexes aimOffsets.
			dist = (posZ[other] >= 0) ? posZ[other] : -posZ[other];

			int minDist;
			if (dist <= 6912) {
				missFlags[side] = 0;
				minDist = 1728;
			} else {
				missFlags[side] = 1;
				minDist = 7168;
			}

			tx = dist - 7168;
			if (tx < minDist) { tx = minDist; }

			ty = tx - 64;
			if (side == 1) {
				tx = -tx;
				ty = -ty;
			}

			setAnchorX(other, posX[other]);
			setAnchorY(other, tx);
			setGravity(896, 112);
			planTrajectory(anchorX[other], aimOffsets[missFlags[side]] + 5632, ty, 1);

			if ((actionFlags2[unit] & 32) != 0) {
				aimAngle[unit] = (byte)classifyRelativeSide(posX[unit], posZ[unit], ballX, ballY2, 96);
				playSound(4, 1);
			} else {
				playSound(3, 1);
			}

			setRole(unit, 0);
			setRole(other, 5);
			cellStates[other] = 1;

			chooseAction(side, 5);
			break;
		}

		case 3: {
			playSound(5, 1);
			int fireAngle = pickFireAngle(side, unit, other, 2);

			setGravity(896, 384);
			planFire(side, fireAngle, 0, 1);
			setRole(unit, 0);
			setRole(other, 0);
			chooseAction(side, 2);

			this.chargeLevel2 = (byte)opp;
			break;
		}

		case 4:
			playSound(5, 1);
			if (aimX < posX[unit]) {
				tx = aimX - 7168;
			} else {
				tx = aimX + 7168;
			}

			if (tx > 14336) {
				tx = 14336;
			} else if (tx < -14336) {
				tx = -14336;
			}

			int dirSide;
			if ((random.nextInt() >>> 1) % 2 == 0) {
				dirSide = (side != 0) ? 1 : 0;
				// 62080 equals 65536 - 3456, and 60352 further down equals 65536 - 5184.
				ty = 62080;
			} else {
				dirSide = (side != 1) ? 1 : 0;
				ty = 3456;
			}

			setGravity(1024, 256);
			planTrajectory(tx, 0, ty, 0);

			if (dirSide == 0) {
				chooseAction(side, 2);
				this.chargeLevel2 = (byte)opp;
			} else {
				setAnchorX(other, tx);
				setAnchorY(other, ty);
				setRole(unit, 0);
				setRole(other, 4);
				chooseAction(side, 4);
			}
			break;

		case 5:
			playSound(5, 1);

			dist = approxDistance(aimDx, aimDy, 0, 0);
			int sx;
			int sy;
			if (dist == 0) {
				sx = 0;
				sy = 0;
			} else {
				// Each component is scaled so the direction's length is about 256, and times 32
				// about 8192. If approxDistance returns 500 for aimDx 300 and aimDy 400, sx = 153
				// and sy = 204, giving offsets of 4896 and 6528. The zero check avoids dividing by
				// zero.
				sx = (aimDx << 8) / dist;
				sy = (aimDy << 8) / dist;
			}

			tx = aimX + sx * 32;
			ty = ballZ + sy * 32;

			if (tx > 14336) {
				tx = 14336;
			} else if (tx < -14336) {
				tx = -14336;
			}

			if (ty > 13824) {
				ty = 13824;
			} else if (ty < -13824) {
				ty = -13824;
			}

			setGravity(1024, 384);
			planTrajectory(tx, 0, ty, 0);
			setAnchorX(other, tx);
			setAnchorY(other, ty);
			setRole(unit, 0);
			setRole(other, 4);
			chooseAction(side, 4);
			break;

		case 6:
			playSound(4, 1);

			setGravity(2560, 384);
			ty = (side != 0) ? 5184 : 60352;
			planTrajectory(posX[unit], 0, ty, 0);

			if ((spriteXs[unit] & 128) == 0) {
				aimAngle[unit] = (byte)((side != 0) ? 1 : 0);
			}

			setRole(unit, 0);
			setRole(other, 0);
			chooseAction(side, 2);

			chargeLevel2 = (byte)opp;
			break;
		}

		aimAtTarget(side, unit, other);
		aimAtTarget(side, other, unit);
		int arcA = 0;
		int arcB = 0;
		switch (this.flags[side]) {
		case 0: arcA = 65568; break;

		case 1:
			animState2[unit] = 1;
			if ((spriteXs[unit] & 32) == 0 && tryHitPlayer(unit, 0) != 0) { arcA = pickFireAngle(side, unit, other, 0); }
			break;

		case 3:
		case 4:
			if (intercept != 0) { arcA = 65568; }
			break;

		case 5:
			animState2[unit] = 5;
			// With aiFlags bit 1 set this only acts at hintCount 3, otherwise only at 2. Any other
			// count leaves arcA at 0.
			if ((spriteXs[unit] & 32) == 0 && hintCount > 0 && recordFlags[unit] == 6) {
				if ((aiFlags & 1) != 0) {
					if (hintCount != 3) { break; }
				} else {
					if (hintCount != 2) { break; }
					if ((aiFlags & 2) != 0) {
						int sideA;
						int sideB;
						if (side == 0) {
							sideA = 2;
							sideB = 3;
						} else {
							sideA = 0;
							sideB = 1;
						}

						boolean blocked = false;
						if (
							recordFlags[sideA] == 7
								&& posX[sideA] >= posX[unit] - 2560
								&& posX[sideA] <= posX[unit] + 2560
						) {
							blocked = true;
						}

						if (
							recordFlags[sideB] == 7
								&& posX[sideB] >= posX[unit] - 2560
								&& posX[sideB] <= posX[unit] + 2560
						) {
							blocked = true;
						}
						// When an opposing unit in state 7 stands within 2560 of this unit's x,
						// one of three fixed arcs is drawn and the method returns early.
						if (blocked) {
							switch ((random.nextInt() >>> 1) % 3) {
							case 0:
								arcA = 128;
								setTarget(unit, computeDirectionBits(unit), arcA);
								setTarget(other, computeDirectionBits(other), arcB);
								return;

							case 1:
								arcA = 512;
								setTarget(unit, computeDirectionBits(unit), arcA);
								setTarget(other, computeDirectionBits(other), arcB);
								return;

							default:
								arcA = 33024;
								setTarget(unit, computeDirectionBits(unit), arcA);
								setTarget(other, computeDirectionBits(other), arcB);
								return;
							}
						}
					}
				}

				arcA = pickFireAngle(side, unit, other, 1);
			}
			break;
		}

		setTarget(unit, computeDirectionBits(unit), arcA);
		setTarget(other, computeDirectionBits(other), arcB);
	}

	// スプライトの生成
	private void spawnSprite(int kind, int x, int y, int z, int delay, boolean flag) {
		// Rejecting x and z beyond ±30000 keeps the short casts below from wrapping.
		if (x < -30000 || x > 30000 || z < -30000 || z > 30000) { return; }
		// Slots 0..cpuState form a ring searched from cpuLevel, and itemActive true marks a free
		// slot. When the ring is full the spawn is dropped.
		int slot = cpuLevel;
		while (!itemActive[slot]) {
			slot++;
			if (slot > cpuState) { slot = 0; }
			if (slot == cpuLevel) { return; }
		}

		cpuXs[slot] = (short)x;
		cpuYs[slot] = (short)y;
		cpuSpeeds[slot] = (short)z;
		activeFlags[slot] = (byte)kind;
		// Passing true leaves the slot marked free, so a later spawn may overwrite this sprite.
		itemActive[slot] = flag;
		resetSprite(slot, delay);

		cpuLevel = (byte)(slot + 1);
		if (cpuLevel > cpuState) { cpuLevel = 0; }
	}

	// スプライトの消去（-1 で全消去）
	private void removeSprite(int index) {
		if (index == -1) {
			for (int idx = cpuState; idx >= 0; idx--) {
				activeFlags[idx] = 0;
				itemActive[idx] = true;
			}
		} else {
			computeSpriteOffset(index);
			activeFlags[index] = 0;
			itemActive[index] = true;
		}
	}

	private void resetSprite(int index, int delay) {
		itemCounts[index] = (byte)delay;
		itemFlags[index] = 0;
		loadSpriteFrame(index, delay, 0);
	}

	/**
	 * seq picks matching rows of ImagePartsData2 (frames) and ImagePartsData3 (holds), which must
	 * be the same length. A negative hold is stored as its magnitude, so -3 holds for 3.
	 */
	private void loadSpriteFrame(int index, int seq, int step) {
		byte frame = ImagePartsData2[seq][step];
		itemX[index] = frame;
		data[index] = ImagePartsData3[seq][step];
		if (data[index] < 0) { data[index] = (byte)(- data[index]); }
		cpuFlags[index] = cellTypes[frame];
		cpuTargets[index] = (byte)(cellLevels[frame] + 1);
	}

	private void updateSprites() {
		for (int idx = cpuState; idx >= 0; idx--) {
			// A hold of 127 freezes the sprite. A one-entry row like {127} shows one frame that
			// this loop never advances or removes.
			if (activeFlags[idx] != 0 && data[idx] != 127) {
				if (data[idx] == 0) {
					itemFlags[idx]++;
					byte seq = itemCounts[idx];
					byte step = itemFlags[idx];
					// A 126 wraps back to step 0, so the frame paired with it is never loaded. A
					// 127 loads its frame and then removes the sprite.
					if (ImagePartsData3[seq][step] == 126) {
						itemFlags[idx] = 0;
						step = 0;
					}
					loadSpriteFrame(idx, seq, step);
					if (ImagePartsData3[seq][step] == 127) {
						removeSprite(idx);
						continue;
					}
				}

				// The hold counts down once per update, and the next step loads on the update
				// after it reaches zero.
				data[idx]--;
			}
		}
	}

	// スプライト座標計算
	private void computeSpriteOffset(int index) {
		int dx = cpuTimes[index] - cpuFlags[index];
		int dy = cpuStates[index] - cpuTargets[index];
		if (dx < 0) { int pad = 0; }
		if (dy < 0) { int pad = 0; }
	}

	private void drawSprite(Graphics graphics, int index) {
		if (activeFlags[index] == 0) { return; }
		drawPart(graphics, itemX[index], cpuTimes[index] - cpuFlags[index], cpuStates[index] - cpuTargets[index]);
	}

	private void updateProjectiles() {
		for (int idx = cpuState; idx >= 0; idx--) {
			// Kind 5 alternates between idling, counted by dialogState, and moving, counted by
			// dialogChoice.
			if (activeFlags[idx] == 5) {
				if (dialogState > 0) {
					dialogState--;

					if (dialogState == 0) {
						// Moves last 24, 29, 34 or 39 updates at ±128 per update in x, and 16..63
						// either way or 0 in z.
						dialogChoice = (byte)(24 + 5 * ((random.nextInt() >>> 1) % 4));
						cursorX4 = (short)((random.nextInt() >>> 1) % 2 != 0 ? -128 : 128);

						int nx = cpuXs[idx] + cursorX4 * dialogChoice;
						// Only the end point is checked. Example: at x 14000, moving +128 for 24
						// updates would end at 17072, beyond 14336, so the step is reversed.
						if (nx > 14336 || nx < -14336) { cursorX4 = (short)(- cursorX4); }

						switch ((random.nextInt() >>> 1) % 3) {
						case 0: velY = (short)(16 + (random.nextInt() >>> 1) % 48); break;
						case 1: velY = (short)(-(16 + (random.nextInt() >>> 1) % 48)); break;
						default: velY = 0; break;
						}

						int ny = cpuSpeeds[idx] + velY * dialogChoice;
						if (ny > 14848 || ny < -15360) { velY = (short)(- velY); }

						// Rows 6/7 and 8/9 are idle/looping pairs. A fadeLevel of 6 or more
						// switches to the pair matching the x direction, and fadeLevel + 1 selects
						// the looping row.
						if (this.fadeLevel >= 6) {
							this.fadeLevel = (byte)((cursorX4 >= 0) ? 8 : 6);
						}

						resetSprite(idx, fadeLevel + 1);
					}
				} else if (dialogChoice > 0) {
					dialogChoice--;
				} else {
					cursorX4 = 0;
					velY = 0;
					resetSprite(idx, fadeLevel);
					// The sprite idles for 20 to 39 updates before the next move.
					dialogState = (byte)(20 + (random.nextInt() >>> 1) % 20);
				}

				cpuXs[idx] += cursorX4;
				cpuSpeeds[idx] += velY;
			}
		}
	}

}
