/*
 * Controls the player actor through two constraints: a DampedMover (slider) set as the horizontal
 * bound and a Ball set as the vertical bound. Each call of isActive turns held keys into slider
 * speed and picks the ball's gravity. canContinue walks the visible sprites to apply pickups,
 * hazards and landings, then chooses a frame, applies queued kick and brake requests and steers
 * the camera. handleKey and queueBrake only set the kickPending and brakePending flags, so their
 * effect lands in the next canContinue. The static loadLevel and loadSprites build the world from
 * the levels resource and cut animation frames from a sprite sheet.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class LevelScreen extends Actor {

	/**
	 * The slider starts with runDamping and the ball with dropGravity, the same values that
	 * canContinue restores on a landing and that isActive picks while DOWN is held. The starting
	 * animation, sprites[29], is the one chooseFrame picks for running when direction is not
	 * 260902, which matches the default direction.
	 */
	public LevelScreen(int x, int y, GameScreen engine) {
		super(x, y);
		this.engine = engine;

		slider = new DampedMover(this);
		slider.setAttribute(4, 10);
		slider.setAttribute(10220222, 0);
		slider.setAttribute(10220221, runDamping);
		setHorizontalBound(slider);

		ball = new Ball(this);
		ball.setAttribute(3, 0);
		ball.setAttribute(21100213, Integer.MAX_VALUE);
		ball.setAttribute(21100210, dropGravity);
		ball.setAttribute(21100212, boostSpeed);
		ball.setAttribute(4, 10);
		setVerticalBound(ball);

		Animation a = engine.sprites[29];
		setAnimation(a);

	}

	/**
	 * Runs only in state 6. With neither LEFT nor RIGHT held, speed decays by runStep per
	 * call, clamped at 0, keeping the last facing. Held on the ground, speed grows by runStep
	 * up to maxRunSpeed; in the air, it jumps straight to maxRunSpeed.
	 */
	public boolean isActive() {
		// Only the magnitude is kept here. The sign is rebuilt from direction or from the held key
		// when the value is written back, so a reversal on the ground keeps the current speed and
		// adds runStep to it.
		int sliderVel = Math.abs(slider.getAttribute(10220220));

		if (engine.state != 6) {
			return true;
		}
		// frameCount and airTime advance only in state 6, so the brake window in queueBrake and
		// the short pose in chooseFrame are counted in those ticks.
		frameCount++;
		airTime++;

		if (!engine.game.isKeyHeld(Canvas.LEFT) && !engine.game.isKeyHeld(Canvas.RIGHT)) {
			// Example: a speed of 5000 with no key held drops to 1928 on this call and is clamped
			// to 0 on the next.
			sliderVel -= runStep;
			if (sliderVel < 0) {
				sliderVel = 0;
			}
			if (direction == 260902) {
				slider.setAttribute(10220220, 0 - sliderVel);
			} else {
				slider.setAttribute(10220220, sliderVel);
			}
		} else {
			if (onGround) {
				sliderVel += runStep;
				if (sliderVel > maxRunSpeed) {
					sliderVel = maxRunSpeed;
				}
			} else {

				sliderVel = maxRunSpeed;
			}

		}
		// LEFT is tested first, so with both keys held the actor moves left.
		if (engine.game.isKeyHeld(Canvas.LEFT)) {
			slider.setAttribute(10220220, 0 - sliderVel);
			direction = 260902;
		} else if (engine.game.isKeyHeld(Canvas.RIGHT)) {
			slider.setAttribute(10220220, sliderVel);
			direction = 260903;
		}

		// Holding DOWN drops faster; otherwise a positive ball attribute 10220220 picks
		// fallGravity, else riseGravity.
		if (engine.game.isKeyHeld(Canvas.DOWN)) {
			ball.setAttribute(21100210, dropGravity);
		} else if (ball.getAttribute(10220220) > 0) {
			ball.setAttribute(21100210, fallGravity);
		} else {
			ball.setAttribute(21100210, riseGravity);
		}

		return true;
	}

	/**
	 * State 4 makes both isActive and canContinue return at once, so keys and collisions no longer
	 * affect the player. The horizontal bound becomes a LinearMover limited to one pixel on each
	 * side of the current x, and the actor is left with no vertical bound.
	 */
	public final void startDeath(boolean endGame) {
		engine.state = 4;
		engine.detachSprites();
		Constraint plm = new LinearMover(this, 15);
		plm.setAttribute(1, position[0] - 1);
		plm.setAttribute(0, position[0] + 1);
		plm.setAttribute(3, 2);
		setHorizontalBound(plm);
		setVerticalBound(null);
		engine.game.playSound(engine.game.lifeLostSound);

		// A separate star actor reuses the frames of sprites[18] in a new Animation, gets an
		// AngularMover on each axis and goes into the tile map. userData keeps a reference to it.
		Animation a = new Animation();
		a.setFrames(engine.sprites[18].getFrames());
		Actor star = new Actor(position[0], position[1], a);

		Constraint asc = new AngularMover(star, 15);
		asc.setAttribute(1022022, GameCanvas.toFixed(20));
		asc.setAttribute(3, 20);
		star.setHorizontalBound(asc);

		asc = new AngularMover(star, 16);
		asc.setAttribute(1022022, GameCanvas.toFixed(20));
		asc.setAttribute(3, 20);
		star.setVerticalBound(asc);

		userData = star;
		engine.tileMap.insertItem(star);
		// The death pose alternates the first frames of sprites[33] and sprites[31], with a frame
		// delay of 1.
		Animation sa = new Animation(false);
		sa.addFrame(engine.sprites[33].getFrameAt(0));
		sa.addFrame(engine.sprites[31].getFrameAt(0));
		sa.setFrameDelay(1);
		setAnimation(sa);
		setTimer((short) 20, (byte) 0);
		// With the engine as listener, any notifyOwner call from a Constraint owned by this actor
		// is delivered to the engine's contains method.
		listener = engine;
	}

	/**
	 * Returns true on every path. In states 3, 4, 7 and 8 nothing is checked. Otherwise each
	 * visible child is tested in list order. A life pickup (type 53) or a fatal hazard returns
	 * straight away, which skips the frame choice, the queued kick and brake, and the camera
	 * update for that call.
	 */
	public boolean canContinue() {
		Actor spr = null;
		if (engine.state == 4
				|| engine.state == 3
				|| engine.state == 8
				|| engine.state == 7) {
			return true;
		}
		spr = engine.world.getVisibleChildren();

		while (spr != null) {
			short cc = spr.getKind();
			// Any type with bit 0x40 set is routed to onTargetCollected and never reaches the switch
			// below.
			if ((cc & 0x40) > 0) {
				if (spr.overlaps(this)) {
					engine.onTargetCollected(spr);
				}
				spr = spr.next;
				continue;
			}
			switch (cc) {
			case 47:
				if (spr.overlaps(this)) {
					// Each pickup passes its own value to configureSprite: 1000 here, and 500,
					// 1500 and 2000 for the others. The stage stops rising at 5, so a later pickup
					// of this type is still configured, removed and heard, but changes no stage.
					engine.configureSprite(spr, 1000);
					engine.removeSprite(spr);
					if (engine.stage < 5) {
						engine.stage++;
						engine.updateStageBar(engine.stage);
						engine.updateBossThreshold();
					}
					engine.game.playSound(engine.game.soundHit);
				}
				break;
			case 48:
			case 49:
				if (spr.overlaps(this)) {
					engine.configureSprite(spr, 500);
					engine.removeSprite(spr);
					engine.pauseGame();
					engine.bonusPending = false;
					engine.game.playSound(engine.game.soundHit);
				}
				break;
			case 50:
			case 51:
				if (spr.overlaps(this)) {
					engine.configureSprite(spr, 1500);
					engine.removeSprite(spr);
					engine.destroyAllEnemies();
					engine.game.playSound(engine.game.soundHit);
				}
				break;
			case 53:
				if (spr.overlaps(this)) {
					engine.configureSprite(spr, 2000);
					engine.removeSprite(spr);
					engine.gainLife();
					engine.game.playSound(engine.game.soundHit);
					return true;
				}
				break;
			// Type 128 is passed over without an overlap test.
			case 128:
				break;
			case 36:
				// Type 36 is harmless while the game is not paused and the sprite has no
				// vertical constraint.
				if (!engine.paused && spr.getVerticalBound() == null) {
					break;
				}
				// falls through into the collision handling below
			case 32:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 43:
				// While the engine is paused, any hazard touched, type 38 included, is removed
				// instead of hurting the player. When unpaused, type 38 never ends the run.
				if (spr.overlaps(this)) {
					if (engine.paused) {
						engine.removeSprite(spr);
					} else if (cc != 38) {
						// startDeath is called before the sprite's state changes, and the early
						// return leaves the rest of the list unchecked.
						startDeath(true);
						spr.startBlink((byte) 1);
						return true;
					}
				}
				break;

			default:
				// Other types decide the reaction themselves; result 4 is a landing on top, 5
				// only zeroes the vertical velocity.
				int act = spr.collide(this);
				switch (act) {
				case 4:
					onGround = true;
					ball.setAttribute(3, 0);
					slider.setAttribute(10220221, runDamping);
					lastY = position[1];
					break;
				case 5:
					ball.setAttribute(3, 0);
					break;
				}

				break;
			}
			spr = spr.next;
		}
		// Kicks and brakes queued by handleKey or queueBrake since the last call are applied only
		// here, after the collisions above have settled onGround.
		chooseFrame();
		if (kickPending) {
			applyKick();
		}
		if (brakePending) {
			finishBrake();
		}
		// The ground is left when ball attribute 10220220 exceeds fallThreshold (3276 at the default
		// dropGravity) or velocity turns negative.
		if ((ball.getAttribute(10220220) > fallThreshold)
				|| ball.getAttribute(3) < 0) {
			onGround = false;
		}

		// The camera leads in the direction of motion, with faster speed 5 while moving and 3 when
		// standing still in the air.
		if (slider.getAttribute(10220220) != 0) {
			if (direction == 260902) {
				engine.world.setHorizontalTarget(position[0]
						- engine.world.getBounds()[2]
						+ engine.offsets[3], -5);
			} else {
				engine.world.setHorizontalTarget(position[0]
						- engine.offsets[1], 5);
			}
		} else if (!onGround) {
			engine.world.setHorizontalTarget(position[0]
					- engine.game.canvasWidth / 2, 3);
		}
		// Example for the speed in the last branch below: bv 0 gives 1, bv 2 gives 6, and bv 4 or
		// more is capped at 10.
		int bv = ball.getAttribute(3);
		if (bv < -1) {
			engine.world.setVerticalTarget(position[1]
					- engine.world.getBounds()[3]
					+ engine.offsets[2],
					(bv * 2) > 15 ? 15 : (bv * 2));
		} else if (bv < -1 && onGround) {
			engine.world.setVerticalTarget(position[1] - engine.height / 2, 3);
		} else {
			engine.world.setVerticalTarget(
					position[1] - engine.offsets[0],
					((bv * 3) > 10 ? 10 : (bv * 3) > 1 ? (bv * 3) : 1));
		}
		engine.placeCursor(position[0], position[1]);
		return true;
	}

	/**
	 * Key release: each listed key also releases its paired key (UP with DOWN, LEFT with RIGHT).
	 * Releasing UP or FIRE requests a kick; releasing DOWN resets airTime and asks for a brake
	 * while velocity is negative.
	 */
	public void handleKey(int keyCode) {
		switch (keyCode) {
		case Canvas.UP:
			engine.game.releaseKey(Canvas.DOWN);
			break;
		case Canvas.LEFT:
			engine.game.releaseKey(Canvas.RIGHT);
			break;
		case Canvas.RIGHT:
			engine.game.releaseKey(Canvas.LEFT);
			break;
		case Canvas.DOWN:
			engine.game.releaseKey(Canvas.UP);
			break;
		}
		// A kick or brake is requested only once the key is no longer reported held. Setting
		// airTime back to 0 reopens the six-tick window in which queueBrake accepts a brake.
		if ((keyCode == Canvas.UP && !engine.game.isKeyHeld(Canvas.UP))
				|| (keyCode == Canvas.FIRE && !engine.game.isKeyHeld(Canvas.FIRE))) {
			kickPending = true;
			if (!onGround
					&& ball.getAttribute(10220220) != 0) {
				airTime = 0;
			}
		} else if ((keyCode == Canvas.DOWN && !engine.game.isKeyHeld(Canvas.DOWN))) {
			airTime = 0;
			if (ball.getAttribute(3) < 0) {
				brakePending = true;
			}
		}

	}

	/**
	 * A brake is only queued within 6 ticks of airTime; case DOWN falls into the empty default on
	 * purpose.
	 */
	public void queueBrake(int keyCode) {
		switch (keyCode) {

		case Canvas.FIRE:
		case Canvas.UP:
		case Canvas.DOWN:
			// applyKick sets airTime to 255 and each tick in state 6 raises it, so after a launch
			// this test fails until handleKey resets airTime to 0.
			if (airTime < 6) {
				brakePending = true;
			}
		default:
			break;
		}
	}

	/**
	 * The pending flag is cleared even when too few ticks have passed. The ball's attribute 3 is
	 * zeroed only once frameCount exceeds 6. Resetting frameCount then makes chooseFrame show
	 * sprites[33] while it is below 3.
	 */
	private void finishBrake() {
		brakePending = false;
		if (frameCount > 6) {
			ball.setAttribute(3, 0);
			frameCount = 0;
		}

	}

	/**
	 * Ignored while in the air and moving; otherwise launches and sets airTime to 255 so
	 * later brakes are refused.
	 */
	private void applyKick() {
		// The flag is cleared first, so a refused kick is dropped, not retried.
		kickPending = false;
		if (!onGround
				&& ball.getAttribute(10220220) != 0) {
			return;
		}

		ball.setAttribute(10220220, launchVelocity);
		airTime = 255;

	}

	/**
	 * While frameCount is below 3 the pose is sprites[33]. In the air with a nonzero ball value,
	 * the pose is sprites[30] when that value is negative and sprites[31] otherwise, with frame 1,
	 * 2 or 0 for positive, negative or zero slider speed. In every other case it is sprites[32]
	 * when the slider is still, else sprites[28] facing left or sprites[29] facing right. The
	 * frame index is written into the Animation objects held in engine.sprites.
	 */
	private void chooseFrame() {
		if (engine.state == 3) {
			return;
		}
		int sbv = slider.getAttribute(10220220);

		int bv = ball.getAttribute(10220220);
		if (frameCount < 3) {

			setAnimation(engine.sprites[33]);
		} else if (!onGround
				&& ball.getAttribute(10220220) != 0) {
			if (bv < 0) {
				setAnimation(engine.sprites[30]);
				if (sbv > 0) {
					engine.sprites[30].setFrameIndex(1);
				} else if (sbv < 0) {
					engine.sprites[30].setFrameIndex(2);
				} else {
					engine.sprites[30].setFrameIndex(0);
				}
			} else {
				setAnimation(engine.sprites[31]);
				if (sbv > 0) {
					engine.sprites[31].setFrameIndex(1);
				} else if (sbv < 0) {
					engine.sprites[31].setFrameIndex(2);
				} else {
					engine.sprites[31].setFrameIndex(0);
				}
			}
		} else if (sbv == 0) {
			setAnimation(engine.sprites[32]);
		} else {
			if (direction == 260902) {
				setAnimation(engine.sprites[28]);
			} else {
				setAnimation(engine.sprites[29]);
			}
		}

	}

	/**
	 * Opens the levels resource twice. The first pass skips a 2-byte header and reads entry
	 * levelNum of a table of shorts, which is the level's offset. The second pass skips to that
	 * offset. Adding 128 maps each signed colour byte into 0 to 255, so -128 reads as 0 and 127 as
	 * 255.
	 */
	public static SpatialWorld loadLevel(GameScreen game, int levelNum)
			throws IOException {
		DataInputStream dis = new DataInputStream(game.getClass()
				.getResourceAsStream(game.levelsPath));

		dis.skipBytes(2 + 2 * levelNum);
		int levelLocation = dis.readShort();
		dis.close();

		dis = new DataInputStream(game.getClass().getResourceAsStream(
				game.levelsPath));
		dis.skipBytes(levelLocation);
		int r = 128 + dis.readByte();
		int g = 128 + dis.readByte();
		int b = 128 + dis.readByte();
		int g1 = 128 + dis.readByte();
		int g2 = 128 + dis.readByte();
		int g3 = 128 + dis.readByte();
		int g4 = 128 + dis.readByte();
		int g5 = 128 + dis.readByte();
		int g6 = 128 + dis.readByte();
		int pl = dis.readByte();

		StringBuffer pat = new StringBuffer();
		for (int i = 0; i < pl; i++) {
			pat.append(dis.readChar());
		}

		game.pattern = pat.toString();
		short worldWidth = dis.readShort();
		short worldHeight = dis.readShort();
		// Integer division rounds the origin to a multiple of 16; for example, 37 becomes 32.
		int localX = ((int) (dis.readShort()) / 16)
				* 16;
		int localY = ((int) (dis.readShort()) / 16)
				* 16;

		dis.readByte();

		int wc = dis.readByte();
		dis.readShort();
		// From here the world size is counted in 16-pixel tiles, and the cell indices below run
		// row by row over this tile width.
		worldWidth = (short) (worldWidth / 16);
		worldHeight = (short) (worldHeight / 16);

		game.setBackColor(new int[] { r, g, b });

		Blocker.startColor = new int[] { g1, g2, g3 };
		Blocker.colorStep = new int[] { g4, g5, g6 };
		Blocker.buildPalette();

		SpatialWorld p = new SpatialWorld(worldWidth * 16, worldHeight
				* 16, 210, 2);
		p.origin[0] = localX;
		p.origin[1] = localY;
		int spriteNum = 0;
		int start;
		for (int i = 0; i < wc; i++) {
			// Each group header holds a flag byte, a speed byte and the entry count. Bit 7 of the
			// flag byte marks entries that carry a second, end cell, and the low 7 bits give the
			// sprite type.
			int f = dis.readUnsignedByte();
			boolean split = (f & 128) > 0;
			int targetType = f & 127;
			byte spd = dis.readByte();
			int spamCount = dis.readByte();

			int targetPos;

			int targetX = 0;
			int targetY = 0;
			int sx;
			int sy;
			for (int j = 0; j < spamCount; j++) {
				sx = 0;
				sy = 0;
				int ex = 0;
				int ey = 0;
				start = dis.readShort();
				// Example with a world 10 tiles wide: cell 25 gives sy = 2*16 = 32 and sx = 5*16 =
				// 80. Without an end cell the far corner is (96, 48), so tw and th are 1 and the
				// sprite is spawned at the centre, (88, 40).
				sy = (start / worldWidth) * (16);
				sx = (start - (start / worldWidth) * worldWidth)
						* (16);
				if (split) {
					targetPos = dis.readShort();
					// Adding 16 moves the far corner past the end cell, so the rectangle covers
					// that tile too, and tw and th count whole tiles across and down.
					targetY = (targetPos / worldWidth) * (16)
							+ 16;
					targetX = (targetPos - (targetPos / worldWidth)
							* worldWidth)
							* (16) + 16;
				} else {
					targetY = sy + 16;
					targetX = sx + 16;
				}

				int tw = (targetX - sx) / (16);
				int th = (targetY - sy) / (16);
				Actor spr;

				spr = game.spawnSprite((short) targetType, spd, sx
						+ (targetX - sx) / 2, sy + (targetY - sy) / 2, split,
						(short) th, (short) tw, sx, sy, targetX, targetY);

				// Entries for which spawnSprite returns null are skipped. Type 33 goes in through
				// insertItem, and every other type through addItemToWorld.
				if (spr != null) {
					if (spr.getKind() == 33) {
						p.insertItem(spr);
					} else {
						p.addItemToWorld(spr);
					}
				}
			}
		}

		dis.close();

		return p;
	}

	/**
	 * Entry 0 is cut from a separate numerals image, and all other entries from the sprite sheet.
	 * Only entry 2 is created here. Every other entry from 0 to 33 has setFrames called on it, so
	 * the caller must supply those Animation objects first.
	 */
	public static void loadSprites(Animation[] animation, Image bigImage)
			throws Exception {
		System.gc();

		animation[0].setFrames(sliceFrames(GameCanvas.loadImage(
				"s60_numerals.png"), 0, 0, 8, 11, 10));
		animation[1].setFrames(sliceFrames(bigImage, 51, 65, 3, 5,
				10));

		animation[2] = new Animation(false);

		// Six 8x5 frames stacked down one column at x 132, at y 28, 33 and so on up to 53.
		for (int i = 0; i <= 53 - 28; i += 5) {
			animation[2].addFrame(new ImageSprite(0, 0,
					bigImage, new int[] {
							132, 28 + i, 8, 5
					}, null));
		}

		animation[3].setFrames(sliceFrames(bigImage, 78, 66, 14,
				7, 1));
		animation[4].setFrames(sliceFrames(bigImage, 91, 66, 12,
				7, 1));
		animation[5].setFrames(sliceFrames(bigImage, 126, 59,
				14, 22, 1));

		animation[6].setFrames(sliceFrames(bigImage, 0, 0, 34,
				21, 1));
		animation[6].copyBounds(new int[] {
				-15, -7, 28, 14
		});

		animation[7].setFrames(sliceFrames(bigImage, 34, 0, 34,
				21, 1));
		animation[7].copyBounds(new int[] {
				-14, -7, 28, 14
		});

		animation[8].setFrames(sliceFrames(bigImage, 68, 0, 25,
				24, 1));
		animation[8].copyBounds(new int[] {
				-8, -9, 16, 20
		});

		animation[9].setFrames(sliceFrames(bigImage, 93, 0, 25,
				24, 1));
		animation[9].copyBounds(new int[] {
				-8, -9, 16, 20
		});

		animation[10].setFrames(sliceFrames(bigImage, 40, 41, 25,
				24, 1));

		animation[11].setFrames(sliceFrames(bigImage, 118, 0,
				21, 21, 1));
		animation[11].copyBounds(new int[] {
				-7, -8, 14, 17
		});
		animation[12].setFrames(sliceFrames(bigImage, 65, 41,
				27, 20, 1));
		animation[12].copyBounds(new int[] {
				-9, -9, 18, 16
		});

		animation[13].setFrames(sliceFrames(bigImage, 92, 41,
				21, 29, 1));
		animation[13].copyBounds(new int[] {
				-9, -13, 18, 25
		});

		animation[14].setFrames(sliceFrames(bigImage, 113, 41,
				20, 19, 1));
		animation[14].copyBounds(new int[] {
				-8, -8, 15, 15
		});

		animation[15].setFrames(sliceFrames(bigImage, 0, 66, 21,
				27, 1));
		animation[15].copyBounds(new int[] {
				-7, -11, 13, 23
		});

		animation[16].setFrames(sliceFrames(bigImage, 0, 44, 20,
				22, 1));
		animation[16].copyBounds(new int[] {
				-8, -5, 16, 14
		});
		animation[17].setFrames(sliceFrames(bigImage, 0, 22, 20,
				22, 1));
		animation[17].copyBounds(new int[] {
				-8, -5, 16, 14
		});

		animation[18].setFrames(sliceFrames(bigImage, 40, 24, 18,
				17, 4));

		animation[19].setFrames(sliceFrames(bigImage, 20, 24, 20,
				20, 1));
		animation[19].copyBounds(new int[] {
				-8, -7, 16, 15
		});

		animation[20].setFrames(sliceFrames(bigImage, 20, 44, 20,
				21, 1));
		animation[20].copyBounds(new int[] {
				-7, -7, 14, 16
		});

		animation[21].setFrames(sliceFrames(bigImage, 21, 65, 15,
				16, 1));
		animation[21].copyBounds(new int[] {
				-7, -5, 13, 11
		});

		animation[22].setFrames(sliceFrames(bigImage, 21, 65, 15,
				16, 2));

		animation[22].copyBounds(new int[] {
				-7, -5, 13, 11
		});
		animation[22].setFrameDelay(2);

		// The loop runs for i = 0, 7, 14, 21 and 28, filling entries 23 to 27 with three 7x7
		// frames each, from rows y 94 to 122.
		int cc = 23;
		for (int i = 0; i <= (122 - 94); i += 7) {
			animation[cc].setFrames(sliceFrames(bigImage, 0, 108
					- 14 + i, 7, 7, 3));
			animation[cc].setFrameDelay(2);
			cc++;
		}

		// The same bounds array is passed to every player animation, 28 to 33.
		int[] playerBounds = new int[] {
				-5, -11, 10, 22
		};

		animation[28].setFrames(sliceFrames(bigImage, 68, 81,
				16, 24, 3));

		animation[28].setFrameDelay(2);
		animation[28].setPlayMode(1);
		animation[28].copyBounds(playerBounds);

		animation[29].setFrames(sliceFrames(bigImage, 21, 81,
				16, 24, 3));
		animation[29].setFrameDelay(2);
		animation[29].setPlayMode(1);
		animation[29].copyBounds(playerBounds);

		animation[30].setFrames(sliceFrames(bigImage, 28, 105,
				16, 24, 3));
		animation[31].setFrames(sliceFrames(bigImage, 76, 105,
				16, 24, 3));

		animation[32].setFrames(sliceFrames(bigImage, 117, 81,
				16, 24, 1));
		animation[33].setFrames(sliceFrames(bigImage, 124, 105,
				16, 24, 1));

		animation[30].finish();
		animation[31].finish();
		animation[30].copyBounds(playerBounds);
		animation[31].copyBounds(playerBounds);
		animation[32].copyBounds(playerBounds);
		animation[33].copyBounds(playerBounds);
	}

	// cuts count frames of equal size lying side by side in the image
	private static Drawable[] sliceFrames(Image image, int x, int y,
			int width, int height, int count) {
		Drawable[] frames = new Drawable[count];
		for (int i = 0; i < count; i++) {
			// Each frame gets its own clip array, so no two ImageSprites share one.
			int[] clip = { x, y, width, height };
			frames[i] = new ImageSprite(0, 0, image, clip, null);
			x += width;
		}
		return frames;
	}

	private GameScreen engine;
	// 260902 while facing left, 260903 while facing right
	public int direction = 260903;
	public Constraint slider;
	public Ball ball;
	private int frameCount;

	public static int maxRunPixels = 4;
	public static int dropGravity = 1638;
	public static int launchVelocity = -32768;
	public static int riseGravity = 410;
	public static int fallGravity = 819;
	public static int boostSpeed = 40960;
	public static int runStep = 3072;
	/**
	 * These two are computed once, at class initialization, from the dropGravity and maxRunPixels
	 * values declared above. Changing those statics later does not update fallThreshold or
	 * maxRunSpeed.
	 */
	public static int fallThreshold = GameCanvas.fixedMul(dropGravity, GameCanvas.toFixed(2));
	public static int maxRunSpeed = GameCanvas.toFixed(maxRunPixels);
	public static int runDamping = 410;

	private int lastY;

	private boolean kickPending = false;
	private boolean brakePending = false;
	private boolean onGround = false;
	/**
	 * Ticks in state 6 since the last reset; applyKick sets it to 255.
	 */
	private int airTime;
}
