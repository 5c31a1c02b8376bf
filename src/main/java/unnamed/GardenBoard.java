/*
 * Runs the local client's view of a two-player, turn-based match-three game on an 8 by 8 grid of
 * Tiles, indexed board[row][column] and elsewhere as one cell index row * 8 + column. Pointer or
 * key input picks two neighbouring cells, and swapCells exchanges them. update then slides the
 * tiles and, once they settle, either reports the move through GameUi or swaps them back. Incoming
 * results arrive through applyMove, applyResult and startTurn, which clear matched cells, collapse
 * columns, set new gems and hand over the turn. update advances the sliding and falling tiles,
 * particles, bars and attack counters that paint then draws. Shared flags such as animating,
 * swapPending, targetIndex and closed decide which input and which callbacks take effect at a
 * given moment.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Engine;
import main.GameMidlet;

public final class GardenBoard extends BaseScreen
{
    /**
     * Created by getInstance on first use.
     */
    public static GardenBoard instance;

	/**
	 * Returns the shared screen, building it on the first call; the constructor also loads the
	 * effect sprite sheet, so that first call does that work.
	 */
	public static GardenBoard getInstance() {
		if (instance == null)
			return instance = new GardenBoard();
		return instance;
	}

	// =================================================================
    // FIELDS
    // =================================================================

    private final Tile[][] board = new Tile[8][8];

    /**
     * Board origin on screen; tile x and y are relative to it, which is why paintBoard translates
     * by boardX and boardY before drawing gems.
     */
    private int boardX;
    private int boardY;
    /**
     * Pixel side of one cell, set by layoutBoard and used for tile positions, hit testing and
     * drawing.
     */
    private int cellSize;
    /**
     * Cell index of the first cell chosen for a swap, or -1 when none; hasMatchAt and swapCells do
     * nothing while it is -1.
     */
    private int targetIndex;
    /**
     * While not -1, update raises it by 2 per call; each multiple of 10 clears a growing square
     * around the board centre, and at 50 the columns collapse and it returns to -1.
     */
    private int dropTimer = -1;
    /**
     * Screen x of the local and opponent bars, set in layoutPlayers and used as each character's
     * home and as targets for effects.
     */
    private int playerBarX;
    private int opponentBarX;
    /**
     * Attack sequence state: -1 idle, a countdown from 20 (30 when boosted) while the attacker is
     * near home, then -2 while it returns to its bar.
     */
    private byte turnPhase = -1;
    /**
     * Live effect Tiles: flashes (timer above 0), falling debris (falling true) and homing
     * fragments; update moves and removes them, paintEffects draws them.
     */
    private final Vector particles = new Vector();
    /**
     * True from swapCells until the swapped tiles settle and update checks the swap.
     */
    private boolean swapPending = false;
    /**
     * True while tiles drop into place after fillBoard or collapseColumns; it blocks swaps,
     * selection and hasMatchAt until the last tile lands.
     */
    private boolean animating = false;

	/**
	 * The select command, also used as the currentState value that marks the local turn as open
	 * for moves.
	 */
	private final Command playState;
    private final Command passCommand;

    private final SpriteSheet spriteSheet;

    /**
     * Source square size in the gem image; as a byte it holds 24 * scale correctly only while that
     * stays at most 127.
     */
    private byte tileSize;
    /**
     * Cell index under the cursor, from 0 to 63.
     */
    private int cursorIndex = 0;
    /**
     * Player id that update gives emotion and animation 10 when an attack sequence ends; -1 for
     * none.
     */
    public int activePlayer = -1;
    /**
     * Set once the end dialog shows; applyMove and startTurn ignore calls until startGame or reset
     * clears it.
     */
    private boolean closed = false;
    public boolean boosted = false;
    /**
     * Marks that the local player moves first, so the first landing after fillBoard checks for a
     * possible move instead of rescanning for chains.
     */
    private boolean firstTurn = false;

    /**
     * The column and row tables pair up entry by entry: the move tables for hasPossibleMove, and
     * the match tables for hasMatchAt. new int[2] is a zero offset pair.
     */
    private final int[][] moveColumnOffsets = {{1, -2}, {1, -1}, {1, -1}, {1, 3}, {1, 2}, {1, 2}, new int[2], {0, -1}, {0, 1}, new int[2], {0, -1}, {0, 1}, {-1, 1}, {-1, 1}, {-1, -1}, {1, 1}};
    private final int[][] moveRowOffsets = {new int[2], {0, -1}, {0, 1}, new int[2], {0, -1}, {0, 1}, {1, 3}, {1, 2}, {1, 2}, {1, -2}, {1, -1}, {1, -1}, {-1, -1}, {1, 1}, {-1, 1}, {-1, 1}};
    private final int[][] matchColumnOffsets = {{-1, -2}, new int[2], {1, 2}, new int[2], {-1, 1}, new int[2]};
    private final int[][] matchRowOffsets = {new int[2], {-1, -2}, new int[2], {1, 2}, new int[2], {-1, 1}};

    /**
     * True from a pointer press on the board until a drag makes a swap or the pointer is released.
     */
    private boolean dragging = false;
    /**
     * Pixel width of each hp and mp bar.
     */
    private int barWidth;
    /**
     * Per-gem-type tallies shown under the board: the gem in gemType, the count in value, the
     * owner in extra and frames left in timer.
     */
    private final Vector scorePopups = new Vector();
    /**
     * Set when the local player's own move comes back, so a findMatches pass that finds no more
     * runs ends the turn.
     */
    private boolean pendingTurnEnd = false;
    /**
     * Set after the local move is applied so later landings rescan for chain matches; startTurn
     * clears it.
     */
    private boolean pendingRescan = false;
    private MoveFinder solver;
    /**
     * Set on the local first turn; update lets MoveFinder play once auto play is on and the delay
     * has passed.
     */
    private boolean autoMovePending = false;
    /**
     * Time in milliseconds that the auto-play delay is measured from.
     */
    private long lastMoveTime;

	// =================================================================
    // CONSTRUCTOR
    // =================================================================

    public GardenBoard() {
        // Command ids 20 and 21 are the ones handleAction reacts to for select and pass.
        this.playState = new Command(Strings.selectLabel, 20);
        this.passCommand = new Command(Strings.passLabel, 21);

        // The loading label covers only the sprite sheet load, which gets 11 * scale for both of
        // its size arguments.
        Resources.loadLabel(Strings.loadingLabel);
        spriteSheet = SpriteSheet.load("st", 11 * DisplayConfig.scale, 11 * DisplayConfig.scale);
        Resources.finishLoading();
    }

    // =================================================================
    // METHODS
    // =================================================================

    public final void handleAction(final int id, final int index) {
        super.handleAction(id, index);
        // Id 0 builds the game menu, 20 selects or clears the swap target, 21 passes; other ids
        // only reach the base class.
        switch (id) {
            case 0:
                // Seats whose player id is -1 are not counted, so humans is the number of filled
                // seats.
                int humans = 0;
                for (int i = 0; i < BaseScreen.playerCount; i++) {
                    if (((Player) BaseScreen.players.elementAt(i)).id != -1) {
                        humans++;
                    }
                }
                final Vector items = new Vector();
                // The first entry toggles auto play, so its label and Settings argument follow the
                // current setting.
                if (Settings.autoPlay) {
                    items.addElement(new Command(Labels.text[0], new Settings(2)));
                } else {
                    items.addElement(new Command(Labels.text[1], new Settings(1)));
                }

                items.addElement(new Command(Labels.text[8],
                        new HelpItem()));

                // Start is offered only before the game starts, and only when the host is the
                // local player.
                if (BaseScreen.hostId == GameMidlet.game.localPlayerId && !BaseScreen.started) {
                    items.addElement(new Command(Strings.startLabel, 1));
                    // Reset is offered only when more than one seat is filled; the same test below
                    // gates the players entry.
                    if (humans > 1) {
                        items.addElement(new Command(Strings.resetLabel, 2));
                    }
                }
                if (humans > 1) {
                    items.addElement(new Command(Strings.playersLabel, 3));
                }
                items.addElement(new Command(Strings.optionsLabel, 4));
                items.addElement(new Command(Strings.exitLabel, 5));

                MenuScreen.getInstance().show(items, 0);
                return;
            case 20:
                // Ignored while a swap is sliding. Select works as a toggle: the first press marks
                // the cursor cell as the swap target on an open local turn with nothing falling,
                // and any other press clears the target.
                if (!swapPending) {
                    if (targetIndex == -1 && currentState == playState && currentPlayer == GameMidlet.game.localPlayerId && !animating) {
                        targetIndex = cursorIndex;
                        return;
                    }
                    targetIndex = -1;
                    return;
                }
                break;
            case 21:
                this.passTurn();
                break;
            default:
                break;
        }
    }

    /**
     * Reports a pass and leaves the turn: currentPlayer -1 makes no seat count as the local mover,
     * the idle state blocks moves and the pass key is removed. update calls it when the turn timer
     * runs out, and findMatches when the local move produced no further runs.
     */
    private void passTurn() {
        GameUi.getInstance().sendPass();
        currentPlayer = -1;
        this.currentState = BaseScreen.idleState;
        super.rightCommand = null;
    }

	public final void layoutBoard() {
        super.layoutBoard();
        // Large screens use cells of 24 * scale pixels, others a fixed 16; tileSize follows so gem
        // frames match the cell.
        if (Engine.screenSize > 250) {
            this.cellSize = 24 * DisplayConfig.scale;
            this.tileSize = (byte) (24 * DisplayConfig.scale);
        } else {
            this.cellSize = 16;
            this.tileSize = 16;
        }
        this.barWidth = 40 * DisplayConfig.scale;
        // The board is recentred only with no attack running or before the game starts, so it
        // stays put during the sequence. Example: a 240 pixel wide screen with 16 pixel cells has
        // 128 pixels of board and boardX 56.
        if (this.turnPhase == -1 || !BaseScreen.started) {
            this.boardX = (Engine.screenWidth - (this.cellSize << 3)) / 2;
        }
        // Leaves half a cell above the board for the frame drawn by paintBackground, except on
        // screens under 160 wide.
        this.boardY = this.cellSize / 2 + 2;
        if (Engine.screenWidth < 160) {
            this.boardY = 0;
        }
    }

	/**
	 * Order matters here: layoutBoard sets boardX and cellSize before layoutPlayers places the
	 * bars from them, and fillBoard needs cellSize for tile positions.
	 */
	public final void startGame(final int pid, final int time, final byte[][] grid) {
        Loader.finish();
        super.prepareGame();
        this.closed = false;
        this.currentPlayer = pid;
        // seconds is the per-turn limit; timerEnd is the deadline that update checks and
        // paintBoard counts down to.
        BaseScreen.seconds = time;
        this.currentState = null;
        super.rightCommand = null;
        this.activePlayer = -1;
        BaseScreen.timerEnd = System.currentTimeMillis() + BaseScreen.seconds * 1000;
        this.lastMoveTime = System.currentTimeMillis();
        // Only the local player gets the first-turn check when the opening board lands.
        if (GameMidlet.game.localPlayerId == this.currentPlayer) {
            this.firstTurn = true;
        }
        this.layoutBoard();
        this.layoutPlayers();
        BaseScreen.started = true;
        // No leftover selection carries into the new game.
        this.targetIndex = -1;
        this.fillBoard(grid);
        Engine.reset();
    }

	/**
	 * Places each filled seat's bars and character near the bottom of the screen, the local
	 * player's bar on the left and the opponent's, mirrored, on the right.
	 */
	public final void layoutPlayers() {
        SoundManager.getInstance().clear();
        int left = this.boardX;
        int width = this.cellSize << 3;
        // Small screens use a fixed span with 25 pixel margins instead of the board width.
        if (Engine.screenSize < 250) {
            width = Engine.screenWidth - 50;
            left = 25;
        }

        for (int j = 0; j < BaseScreen.playerCount; j++) {
            final Player p;
            if ((p = (Player) BaseScreen.players.elementAt(j)).id != -1) {
                if (p.id != GameMidlet.game.localPlayerId) {
                    // Remote players get a PlayerUi attached.
                    PlayerUi.attach(p);
                }
                p.labelX = p.y = Engine.screenSize - Engine.statusBar - DisplayConfig.lineHeight / 2;
                // When y is less than the board height, left moves to the left of the board by a
                // bar width plus 15 * scale, and is held at 0 if that goes negative.
                if (p.y < this.cellSize << 3 && (left = this.boardX - this.barWidth - 15 * DisplayConfig.scale) < 0) {
                    left = 0;
                }
                if (Engine.screenWidth < 160) {
                    p.labelX = p.y = Engine.screenSize - 10;
                }
                if (Engine.layoutMode == 0 && Engine.screenWidth > 200) {
                    p.labelX = p.y -= 10;
                }
                if (p.id == GameMidlet.game.localPlayerId) {
                    // Example: left 25, scale 1 and barWidth 40 give playerBarX 80, which also
                    // becomes the character's home and target x.
                    this.playerBarX = left + 15 * DisplayConfig.scale + this.barWidth;
                    p.targetX = p.homeX = this.playerBarX;
                    p.transform = 0;
                    p.bubble = 0;
                } else {
                    this.opponentBarX = left + width - 15 * DisplayConfig.scale - this.barWidth;
                    p.targetX = p.homeX = this.opponentBarX;
                    // The opponent's character and bubble are drawn with the mirror transform.
                    p.bubble = p.transform = Constants.mirror;
                }
                p.frameTick = 0;
                p.setFacing((byte) 0);
                p.applyEffect(p.effect);
            }
        }
    }

	/**
	 * Builds a fresh Tile for every cell from grid[row][column], so grid must be at least 8 by 8,
	 * and starts all of them falling, which keeps animating set until the last lands. After this
	 * every cell holds a Tile, which hasPossibleMove, hasMatchAt and findMatches rely on. extra
	 * keeps the landing y, angle is the starting vertical speed and y starts above the board.
	 */
	private void fillBoard(final byte[][] grid) {
        this.animating = true;
        for (int i = 7; i >= 0; i--) {
            int n = 20;
            for (int j = 7; j >= 0; j--) {
                this.board[i][j] = new Tile(j * this.cellSize, i * this.cellSize, grid[i][j]);
                this.board[i][j].extra = this.board[i][j].y;
                // Speeds start at -20 for column 7 and rise by one per column to -13 for column 0,
                // and columns further right also start higher, so the tiles land in a staggered
                // wave.
                this.board[i][j].angle = -n;
                --n;
                this.board[i][j].falling = true;
                this.board[i][j].y = -(j * this.cellSize + 24);
            }
        }
    }

	public final void update() {
        super.update();
        // While neither started nor active, only the lobby is updated.
        if (!BaseScreen.started && !BaseScreen.active) {
            updateLobby();
            return;
        }

		// When the deadline passes the timer is cleared to 0, and an open local turn is passed
		// automatically.
		if (BaseScreen.timerEnd != 0L) {
			BaseScreen.timeNow = System.currentTimeMillis();
			if (BaseScreen.timeNow > BaseScreen.timerEnd) {
				BaseScreen.timerEnd = 0L;
				if (this.currentPlayer == GameMidlet.game.localPlayerId && this.currentState == this.playState) {
					passTurn();
				}
			}
		}

		// moving means some tile is still sliding after a swap; settled means some tile finished
		// sliding during this call.
		boolean moving = false;
        boolean settled = false;
        for (int i = 63; i >= 0; --i) {
            if (this.board[i / 8][i % 8] != null && this.board[i / 8][i % 8].state == 1) {
                final Tile tile;
                int step;
                // Sliding halves the remaining distance each call and snaps once within 3 pixels,
                // so 24 pixels goes to 12, 6, 3 and then snaps; a tile found already at its target
                // drops to state 0 on the next call, and that is what reports settled.
                if ((tile = this.board[i / 8][i % 8]).x == tile.targetX && tile.y == tile.targetY) {
                    step = -1;
                } else if (Math.abs((tile.targetX - tile.x) / 2) <= 1 && Math.abs((tile.targetY - tile.y) / 2) <= 1) {
                    tile.x = tile.targetX;
                    tile.y = tile.targetY;
                    step = 0;
                } else {
                    if (tile.x != tile.targetX) {
                        tile.x += (tile.targetX - tile.x) / 2;
                    }
                    if (tile.y != tile.targetY) {
                        tile.y += (tile.targetY - tile.y) / 2;
                    }
                    step = ((MathUtil.distance(tile.x, tile.y, tile.targetX, tile.targetY) <= tile.kind / 5) ? 2 : 1);
                }
                if (step == -1) {
                    this.board[i / 8][i % 8].state = 0;
                    settled = true;
                } else {
					moving = true;
				}
            }
        }

		// Checked once, when the swapped tiles come to rest.
		if (settled && this.swapPending) {
			// Only the mover's own client reports a match found at either end of the swap.
			if (hasMatchAt(cursorIndex) || hasMatchAt(targetIndex)) {
				if (this.currentPlayer == GameMidlet.game.localPlayerId) {
					GameUi.getInstance().sendMove(this.targetIndex, this.cursorIndex);
				}
			} else {
				// no match: swap the two cells back
				final int previous = this.cursorIndex;
				this.cursorIndex = this.targetIndex;
				this.targetIndex = previous;
				// swapCells sets swapPending again, so the clear just below means the return slide
				// is not checked; the turn reopens with the pass key.
				this.swapCells();
				currentState = playState;
				super.rightCommand = passCommand;
			}
			this.swapPending = false;
			this.targetIndex = -1;
		}

		// Drops run only once nothing slides. Each falling tile moves sideways by velocity, eased
		// by one per call until its size is 1 or less, and downward by angle, which grows by 2 per
		// call, until y reaches the landing height in extra.
		if (!moving) {
			boolean stillFalling = false;
			for (int i = 63; i >= 0; --i) {
				if (this.board[i / 8][i % 8] != null && this.board[i / 8][i % 8].falling) {
					board[i / 8][i % 8].x += board[i / 8][i % 8].velocity;
					if (board[i / 8][i % 8].velocity > 1 || board[i / 8][i % 8].velocity < -1) {
						board[i / 8][i % 8].velocity -= board[i / 8][i % 8].velocity /
								MathUtil.abs(board[i / 8][i % 8].velocity);
					}
					board[i / 8][i % 8].y += board[i / 8][i % 8].angle;
					board[i / 8][i % 8].angle += 2;
					if (board[i / 8][i % 8].y >= board[i / 8][i % 8].extra) {
						board[i / 8][i % 8].y = board[i / 8][i % 8].extra;
						board[i / 8][i % 8].falling = false;
					} else {
						stillFalling = true;
					}
				}
			}
			// When the last tile lands, on the local player's first turn the board is offered
			// (arming auto play), or it is reported that no move exists. On later turns, with a
			// rescan pending, the board is scanned for chain matches.
			if (!stillFalling && this.animating) {
				if (currentPlayer == GameMidlet.game.localPlayerId) {
					if (!this.firstTurn) {
						if (this.pendingRescan) {
							this.findMatches();
						}
					} else if (this.hasPossibleMove()) {
						currentState = playState;
						super.rightCommand = passCommand;
						this.autoMovePending = true;
					} else {
						GameUi.getInstance().sendNoMove();
					}
					// firstTurn is consumed by the first landing only.
					this.firstTurn = false;
				}
				this.animating = false;
			}
		}
		// At 0 the square is empty; at 10 it is rows and columns 3 to 4, four cells; at 40 it
		// covers all 64. Each cleared gem spawns its effect and becomes -1 so collapseColumns
		// refills it.
		if (this.dropTimer != -1) {
			if (this.dropTimer % 10 == 0) {
				for (int i = 4 - this.dropTimer / 10; i < 4 + this.dropTimer / 10; ++i) {
					for (int j = 4 - this.dropTimer / 10; j < 4 + this.dropTimer / 10; ++j) {
						this.spawnEffect(this.board[i][j].x + 12, this.board[i][j].y + 12,
								this.board[i][j].gemType);
						this.board[i][j].gemType = -1;
					}
				}
			}
			this.dropTimer += 2;
			if (this.dropTimer >= 50) {
				this.collapseColumns();
				this.dropTimer = -1;
			}
		}

		// The loop runs backwards so removeElement does not skip entries.
		for (int i = particles.size() - 1; i >= 0; --i) {
			final Tile t;
			// Flashes live two updates after spawning: timer goes 1, 2, and 3 removes it.
			if ((t = (Tile) this.particles.elementAt(i)).timer > 0) {
				++t.timer;
				if (t.timer == 3) {
					this.particles.removeElement(t);
					continue;
				}
			}
			// Debris: sideways speed eases toward 1 in size, downward speed grows by one per call,
			// bursts advance their frame counter in extra up to 19, and the particle goes once it
			// passes the screen bottom.
			if (t.falling) {
				t.x += t.velocity;
				if (t.velocity > 1 || t.velocity < -1) {
					t.velocity -= t.velocity / MathUtil.abs(t.velocity);
				}
				t.y += t.angle;
				t.angle++;
				if (t.state == 1 && t.extra < 19) {
					t.extra++;
				}
				if (t.y + this.boardY > Engine.screenHeight) {
					this.particles.removeElement(t);
				}
			} else {
				// Homing fragment: it turns by speed * state each call until its angle is within
				// 10 of the heading to its target, then locks on and speeds up by 2 per call;
				// value is its step length.
				final int heading;
				if (MathUtil.abs((heading = MathUtil.angle(t.targetX - t.x, -(t.targetY - t.y))) - t.angle) > 10) {
					t.angle -= t.speed * t.state;
					t.angle = MathUtil.normalizeAngle(t.angle);
				} else {
					t.angle = heading;
					t.value += 2;
				}
				// extra cycles through 1 to 4 as the frame counter.
				if (t.extra >= 4) {
					t.extra = 0;
				}
				++t.extra;
				// The cos and sin results are shifted right by 10, so they are treated as
				// fixed-point values scaled by 1024.
				final int x = t.value * MathUtil.cos(t.angle) >> 10;
				final int y = -(t.value * MathUtil.sin(t.angle)) >> 10;
				// The fragment is removed once it is closer to the target than one step.
				if (MathUtil.distance(t.x, t.y, t.targetX, t.targetY) >= t.value) {
					t.x += x;
					t.y += y;
				} else {
					this.particles.removeElement(t);
				}
			}
		}
		// Only the first two seats take part in the attack sequence and bar easing.
		for (int j = 0; j < 2; ++j) {
			final Player player;
			// The sequence runs for a player in state -1 whose targetX is within 10 pixels of its
			// home.
			if ((player = (Player) BaseScreen.players.elementAt(j)).state == -1 &&
					MathUtil.abs(player.targetX - player.homeX) < 10) {
				// At -2 the return is done: the sequence ends, the player's state goes to 0, the
				// active player gets emotion and animation 10, and the other loses its effect and
				// plays animation 9 when an active player is set.
				if (this.turnPhase == -2) {
					this.turnPhase = -1;
					player.state = 0;
					if (player.id == this.activePlayer) {
						player.setEmotion((byte) 10);
						player.playAnimation(10);
					} else {
						player.effect = 0;
						if (this.activePlayer != -1) {
							player.playAnimation(9);
						}
					}
					this.boosted = false;
					if (player.id == GameMidlet.game.localPlayerId) {
						player.bubble = 0;
					}
				} else if (player.state == -1) {
					if (player.active && Engine.frame % 6 == 3) {
						spawnBurst(player.homeX, player.y - player.height, 0);
					}
					// When the countdown passes 0 the phase becomes -2 and the character is sent
					// back to its bar x.
					if (this.turnPhase != -1) {
						if (this.turnPhase >= 0) {
							--this.turnPhase;
							if (this.turnPhase == -1) {
								this.turnPhase = -2;
								if (player.id == GameMidlet.game.localPlayerId) {
									player.targetX = this.playerBarX;
								} else {
									player.targetX = this.opponentBarX;
								}
							}
						}
					} else {
						// Starting the sequence: the other seat gets animation 20 and effect 4,
						// both get flag, and the countdown begins at 20, or 30 when boosted;
						// applyMove clears effect 4 again.
						for (int k = 0; k < 2; ++k) {
							final Player other;
							if ((other = (Player) BaseScreen.players.elementAt(k)).id != player.id) {
								other.playAnimation(20);
								other.effect = 4;
								other.flag = true;
								player.flag = true;
							}
						}
						this.turnPhase = 20;
						if (this.boosted) {
							this.turnPhase = 30;
						}
					}
				}
			}
			// move the displayed bars step by step towards their new values
			if (player.hpGain > 0) {
				// The step is 1% of maxBar plus one, capped so the display lands exactly: maxBar
				// 500 gives step 6, so an hpGain of 10 moves by 6 and then by 4.
				int step = player.maxBar / 100 + 1;
				if (player.hpGain - step < 0) {
					step = player.hpGain;
				}
				player.hpGain -= step;
				player.hpDisplay += step;
			} else if (player.hpGain < 0) {
				// A falling value mirrors the rising case, with the step capped at what is left to
				// remove.
				int step = player.maxBar / 100 + 1;
				if (player.hpGain + step > 0) {
					step = -player.hpGain;
				}
				player.hpDisplay -= step;
				player.hpGain += step;
			}
			if (player.mpGain > 0) {
				// The mp bar eases with the step taken from maxBar, not maxBar2.
				int step = player.maxBar / 100 + 1;
				if (player.mpGain - step < 0) {
					step = player.mpGain;
				}
				player.mpGain -= step;
				player.mpDisplay += step;
			} else if (player.mpGain < 0) {
				int step = player.maxBar / 100 + 1;
				if (player.mpGain + step > 0) {
					step = -player.mpGain;
				}
				player.mpDisplay -= step;
				player.mpGain += step;
			}
		}

		// Popups count down their frames and are removed at 0.
		for (int i = this.scorePopups.size() - 1; i >= 0; --i) {
			final Tile popup = (Tile) this.scorePopups.elementAt(i);
			--popup.timer;
			if (popup.timer <= 0) {
				this.scorePopups.removeElement(popup);
			}
		}

		// auto play: let the solver make the first move after the delay
		if (this.autoMovePending && Settings.autoPlay && System.currentTimeMillis() - this.lastMoveTime >= Settings.autoDelay + 1500) {
			// MoveFinder works on the live board; a target of -1 means it found no swap.
			this.solver = new MoveFinder(this.board);
			if (this.solver.getTarget() != -1) {
				this.cursorIndex = this.solver.getCursor();
				this.targetIndex = this.solver.getTarget();
				this.dragging = false;
				this.swapCells();
			}
			// Cleared whether or not a move was found, so the solver runs at most once per pending
			// flag.
			this.autoMovePending = false;
			this.lastMoveTime = 0L;
		}
	}

	/**
	 * Reports whether some single swap could make a line of three. Entry k of moveColumnOffsets
	 * holds two column offsets and entry k of moveRowOffsets the matching row offsets; the cell counts
	 * when both offset cells share its gem type. Example: entry 6 is rows +1 and +3 in the same
	 * column, so a gem at row 2 with equal gems at rows 3 and 5 qualifies, since swapping rows 4
	 * and 5 lines up rows 2, 3 and 4.
	 */
	private boolean hasPossibleMove() {
		for (int row = 0; row < 8; ++row) {
			for (int i = 0; i < 8; ++i) {
				for (int side = 0; side < this.moveColumnOffsets.length; ++side) {
					// All four offset cells are range checked before gem types are compared, so
					// edge cells test only the patterns that fit on the board.
					if (row + this.moveRowOffsets[side][0] >= 0 && row + this.moveRowOffsets[side][0] < 8 &&
							row + this.moveRowOffsets[side][1] >= 0 && row + this.moveRowOffsets[side][1] < 8 &&
							i + this.moveColumnOffsets[side][0] >= 0 && i + this.moveColumnOffsets[side][0] < 8 &&
							i + this.moveColumnOffsets[side][1] >= 0 && i + this.moveColumnOffsets[side][1] < 8 &&
							board[row][i].gemType == board[row + this.moveRowOffsets[side][0]][i + this.moveColumnOffsets[side][0]].gemType &&
							board[row][i].gemType == board[row + this.moveRowOffsets[side][1]][i + this.moveColumnOffsets[side][1]].gemType) {
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * dx and dy are relative to the board. Types 1 to 3 send fragments toward the owner (or its
     * lives counter), the end of its hp bar, and the end of its mp bar. Types 0 and 4 burst in
     * place; -1 and 5 make nothing.
     */
    private void spawnEffect(int dx, int dy, final int type) {
        if (type == -1) {
            return;
        }
        // Effects head toward the player whose turn it is; with no such player nothing spawns.
        final Player owner = BaseScreen.getPlayer(currentPlayer);
        if (owner == null) return;

		int targetX = 0;
		int targetY = 0;

		switch (type) {
			// Toward the character, or beside its lives icon while it has lives.
			case 1:
				targetX = owner.homeX;
				targetY = owner.y - owner.height / 2;
				if (owner.lives > 0) {
					if (owner.id == GameMidlet.game.localPlayerId) {
						targetX = this.playerBarX - 20 - 7;
					} else {
						targetX = opponentBarX + 7 + 20;
					}
					targetY = owner.y - 22;
				}
				break;
			// Toward the current end of the mp bar: the local bar fills from the left, the
			// opponent's from the right. Example: barWidth 40, mpDisplay 25 and maxBar2 100 put
			// the local end 10 past playerBarX - 20 - 40.
			case 3:
				if (owner.id == GameMidlet.game.localPlayerId) {
					// maxBar2 here and maxBar below are divisors and must be nonzero.
					targetX = this.playerBarX - 20 - this.barWidth + owner.mpDisplay
							* this.barWidth / owner.maxBar2;
				} else {
					targetX = this.opponentBarX + (this.barWidth - owner.mpDisplay
							* this.barWidth / owner.maxBar2)
							+ 20;
				}
				targetY = owner.y - 5 * DisplayConfig.scale;
				break;
			case 2:
				if (owner.id == GameMidlet.game.localPlayerId) {
					targetX = this.playerBarX - 20 - this.barWidth + owner.hpDisplay
							* this.barWidth / owner.maxBar;
				} else {
					targetX = this.opponentBarX + (this.barWidth - owner.hpDisplay
							* this.barWidth / owner.maxBar)
							+ 20;
				}
				targetY = owner.y - 2 - 10 * DisplayConfig.scale;
				break;
			case 0:
				spawnBurst(dx + this.boardX, dy + this.boardY, 0);
				return;
			case 4:
				spawnBurst(dx + this.boardX, dy + this.boardY, 4);
				return;
			case 5:
				return;
			default:
				break;
		}

		// A flash at the source, then one fragment for type 1 and three for the other types that
		// reach here.
		Tile sparkle = new Tile(dx + this.boardX, dy + this.boardY);
		sparkle.timer = 1;
		this.particles.addElement(sparkle);

		int count = type == 1 ? 1 : 3;
		for (int k = 0; k < count; ++k) {
			final Tile fragment = new Tile(dx + this.boardX, dy + this.boardY);
			fragment.kind = type;
			fragment.extra = MathUtil.random(3);
			// velocity holds the heading to the target; state picks a turn direction of -1, 0 or
			// 1, and the start angle is turned 90 per step of state so fragments fan out and then
			// curve in.
			fragment.velocity = MathUtil.angle(targetX - dx, -(targetY - dy));
			fragment.state = (byte) MathUtil.randomBetween(-1, 1);
			fragment.angle = MathUtil.normalizeAngle(fragment.velocity + fragment.state * 90);
			// Each fragment starts 10 pixels out along its start angle.
			int ox = 10 * MathUtil.cos(fragment.angle) >> 10;
			int oy = -(10 * MathUtil.sin(fragment.angle)) >> 10;
			fragment.targetX = targetX;
			fragment.targetY = targetY;
			fragment.x += ox;
			fragment.y += oy;
			fragment.extra = 0;
			fragment.value = MathUtil.random(4) + 4;
			fragment.speed = 10 + MathUtil.random(5);
			this.particles.addElement(fragment);
		}
    }

    /**
     * Adds a flash plus three debris particles thrown left, right or straight down with random
     * sideways speed and a random upward start; value keeps kind, and state 1 makes update advance
     * the debris frame.
     */
    private void spawnBurst(final int x, final int y, final int kind) {
        if (kind == -1) {
            return;
        }
        Tile tile = new Tile(x, y);
        tile.timer = 1;
        this.particles.addElement(tile);
        for (int i = 0; i < 3; ++i) {
            final int direction = MathUtil.randomBetween(-1, 1);
            tile = new Tile(x, y);
            tile.falling = true;
            tile.extra = MathUtil.random(3);
            tile.velocity = direction * (MathUtil.random(100) / 10);
            tile.angle = -MathUtil.random(100) / 10;
            tile.value = kind;
            tile.state = 1;
            tile.timer = 0;
            this.particles.addElement(tile);
        }
    }

	/**
	 * True when the gem at cell ends or sits in the middle of a line of three. Entry k of
	 * matchColumnOffsets holds column offsets and matchRowOffsets row offsets, covering: two to the
	 * left, two above, two to the right, two below, one on each side across, and one on each side
	 * up and down.
	 */
	private boolean hasMatchAt(int cell) {
		// Answers only during a swap, and never while tiles are falling.
		if (this.targetIndex == -1 || this.animating) {
			return false;
		}
		for (int i = 0; i < this.matchColumnOffsets.length; ++i) {
			// The cell's row and column come from cell / 8 and cell % 8, and each pair of offset
			// cells is range checked before the gem types are compared.
			if (cell / 8 + this.matchRowOffsets[i][0] >= 0 && cell / 8 + this.matchRowOffsets[i][0] < 8 &&
					cell / 8 + this.matchRowOffsets[i][1] >= 0 && cell / 8 + this.matchRowOffsets[i][1] < 8 &&
					cell % 8 + this.matchColumnOffsets[i][0] >= 0 && cell % 8 + this.matchColumnOffsets[i][0] < 8 &&
					cell % 8 + this.matchColumnOffsets[i][1] >= 0 && cell % 8 + this.matchColumnOffsets[i][1] < 8 &&
					board[cell / 8][cell % 8].gemType == board[cell / 8 + this.matchRowOffsets[i][0]][cell % 8 + this.matchColumnOffsets[i][0]].gemType && board[cell / 8][cell % 8].gemType == board[cell / 8 + this.matchRowOffsets[i][1]][cell % 8 + this.matchColumnOffsets[i][1]].gemType) {
				return true;
			}
		}
		return false;
    }

	public final void handleInput() {
        super.handleInput();
        // A press on the board with no target picked selects the cell under it: with 24 pixel
        // cells, a press 50 right of and 30 below the origin gives column 2, row 1, cell 10.
        if (Engine.pointerPressed && Engine.inside(this.boardX, this.boardY, this.cellSize << 3, this.cellSize << 3) && this.targetIndex == -1) {
            Engine.pointerPressed = false;
            this.dragging = true;
            this.cursorIndex = (Engine.pointerX - this.boardX) / this.cellSize + ((Engine.pointerY - this.boardY) / this.cellSize << 3);
        }
        // Drags count only on an open local turn with nothing sliding or falling; beyond half a
        // cell, the pressed cell is paired with a neighbour and swapped at once.
        if (!this.swapPending && !this.animating && currentState == this.playState && currentState != BaseScreen.idleState && this.dragging) {
            if (Engine.dragActive) {
                final int dx = Engine.dragDx();
                final int dy = Engine.dragDy();
                if (dx < -this.cellSize / 2) {
                    if (this.cursorIndex % 8 < 7) {
                        // The post-increment leaves targetIndex on the pressed cell and moves the
                        // cursor one column right.
                        this.targetIndex = this.cursorIndex++;
                        this.dragging = false;
                        this.swapCells();
                    }
                } else if (dx > this.cellSize / 2) {
                    if (this.cursorIndex % 8 > 0) {
                        this.targetIndex = this.cursorIndex--;
                        this.dragging = false;
                        this.swapCells();
                    }
                } else if (dy < -this.cellSize / 2) {
                    if (this.cursorIndex / 8 < 7) {
                        this.targetIndex = this.cursorIndex;
                        this.cursorIndex += 8;
                        this.dragging = false;
                        this.swapCells();
                    }
                } else if (dy > this.cellSize / 2 && this.cursorIndex >= 8) {
                    this.targetIndex = this.cursorIndex;
                    this.cursorIndex -= 8;
                    this.dragging = false;
                    this.swapCells();
                }
            }
            // A release without a full drag cancels it.
            if (Engine.pointerReleased) {
                Engine.pointerReleased = false;
                this.dragging = false;
            }
        }
        // Keys 2, 4, 6 and 8 move the cursor a row up, a column left, a column right and a row
        // down, stopping at the edges; swapCells then acts only if select has already set a
        // target.
        if (BaseScreen.started && currentState != BaseScreen.idleState) {
            if (Engine.keyHeld(2)) {
                if (!this.swapPending && !this.animating) {
                    if (this.cursorIndex >= 8) {
                        this.cursorIndex -= 8;
                    }
                    this.swapCells();
                }
            } else if (Engine.keyHeld(4)) {
                if (!this.swapPending && !this.animating) {
                    if (this.cursorIndex % 8 > 0) {
                        --this.cursorIndex;
                    }
                    this.swapCells();
                }
            } else if (Engine.keyHeld(6)) {
                if (!this.swapPending && !this.animating) {
                    if (this.cursorIndex % 8 < 7) {
                        ++this.cursorIndex;
                    }
                    this.swapCells();
                }
            } else if (Engine.keyHeld(8) && !this.swapPending && !this.animating) {
                if (this.cursorIndex / 8 < 7) {
                    this.cursorIndex += 8;
                }
                this.swapCells();
            }
        }
    }

    /**
     * Exchanges the gems and the current screen positions of the two cells' tiles and marks both
     * as sliding, so each gem starts where it was and update moves it toward the tile's targetX
     * and targetY. The turn closes for input until update settles the swap. Nothing happens with
     * no target or while tiles are falling.
     */
    private void swapCells() {
        if (this.targetIndex == -1 || this.animating) {
            return;
        }
        this.currentState = BaseScreen.idleState;
        super.rightCommand = null;
        this.swapPending = true;
        this.dragging = false;
        final Tile cursorTile = board[this.cursorIndex / 8][this.cursorIndex % 8];
        final Tile targetTile = board[this.targetIndex / 8][this.targetIndex % 8];
        final int x = cursorTile.x;
        final int y = cursorTile.y;
        final short gemType = cursorTile.gemType;
        cursorTile.x = targetTile.x;
        cursorTile.y = targetTile.y;
        cursorTile.gemType = targetTile.gemType;
        targetTile.x = x;
        targetTile.y = y;
        targetTile.gemType = gemType;
        targetTile.state = 1;
        cursorTile.state = 1;
    }

    /**
     * Marks every cell in a horizontal or vertical run of three or more equal gems, skipping -2
     * cells. If any are marked, the whole board goes to GameUi.sendMatches; if none are and the
     * local move's turn end is pending, the turn is passed.
     */
    private void findMatches() {
        boolean found = false;
        for (int i = 0; i < 64; ++i) {
            if (board[i / 8][i % 8].gemType != -2) {
                // Runs count equal neighbours after i, so rowRun 2 means three in a row. Example:
                // cells 8 to 10 equal and cell 11 different give rowRun 2 at i 8, marking 8, 9 and
                // 10; at i 9 only one neighbour matches, so nothing new is marked.
                int rowRun = 0;
                for (int next = i + 1; next % 8 < 8 && next < 64 && next / 8 == i / 8 && board[i / 8][i % 8].gemType == board[next / 8][next % 8].gemType; ++next, ++rowRun) {
				}
				if (rowRun > 1) {
					for (int cell = i; cell < i + rowRun + 1; ++cell) {
						board[cell / 8][cell % 8].marked = true;
						found = true;
					}
				}
				int columnRun = 0;
				for (int next = i + 8; next < 64 && next % 8 == i % 8 && board[i / 8][i % 8].gemType == board[next / 8][next % 8].gemType; next += 8, ++columnRun) {
				}
				if (columnRun > 1) {
					// Addition binds before the shift, so columnRun 2 marks i, i + 8 and i + 16.
					for (int cell = i; cell < i + (columnRun + 1 << 3); cell += 8) {
						board[cell / 8][cell % 8].marked = true;
						found = true;
					}
				}
			}
		}
		if (found) {
			GameUi.getInstance().sendMatches(this.board);
			return;
		}
		if (this.pendingTurnEnd) {
			this.pendingTurnEnd = false;
			this.passTurn();
		}
	}

	/**
	 * Scans each column from the bottom up; each -1 cell pulls every gem above it down one row and
	 * leaves -2 in row 0. ++j rescans the same row, since the gem pulled down may also be -1.
	 * Example: with rows 5 and 6 cleared, the first shift brings row 5's -1 into row 6, the rescan
	 * shifts again, and row 6 ends with the old row 4 gem while rows 0 and 1 hold -2.
	 */
	private void collapseColumns() {
		for (int i = 0; i < 8; ++i) {
			for (int j = 7; j >= 0; --j) {
				if (board[((j << 3) + i) / 8][((j << 3) + i) % 8].gemType == -1) {
					int bounceDelay = 4;
					final int dropColumn = (j << 3) + i;
					animating = true;
					for (int row = dropColumn; row / 8 > 0; row -= 8) {
						this.board[row / 8][row % 8].gemType = this.board[(row - 8) / 8][(row - 8) % 8].gemType;
						// Each moved tile lands at its own row's y and starts from the y of the
						// tile above; if not already falling, it gets an upward start speed one
						// larger per row higher up, while tiles already falling keep their motion.
						this.board[row / 8][row % 8].extra = row / 8 * this.cellSize;
						if (!this.board[row / 8][row % 8].falling) {
							this.board[row / 8][row % 8].angle = -bounceDelay;
							++bounceDelay;
							this.board[row / 8][row % 8].falling = true;
						}
						this.board[row / 8][row % 8].y = this.board[(row - 8) / 8][(row - 8) % 8].y;
					}
					this.board[0][dropColumn % 8].gemType = -2;
					this.board[0][dropColumn % 8].extra = 0;
					if (!this.board[0][dropColumn % 8].falling) {
						this.board[0][dropColumn % 8].angle = -bounceDelay;
						this.board[0][dropColumn % 8].falling = true;
						this.board[0][dropColumn % 8].y = 0;
					}
					// The top tile starts 24 pixels higher for each shift, so repeated clears in
					// one column lift it further.
					this.board[0][dropColumn % 8].y -= 24;
					++j;
				}
			}
		}
	}

    /**
     * The board is drawn first, then the base class draws over it.
     */
    public final void paint(final Graphics graphics) {
        this.paintBoard(graphics);
        super.paint(graphics);
    }

	public final void paintBoard(final Graphics graphics) {
        super.paintBoard(graphics);
        Engine.titleFont.draw(graphics, "http://social.example/gardenplayer", this.boardX + (this.cellSize << 3) / 2, 1, 2);
        // Before the game starts only the frame is drawn.
        if (!BaseScreen.started) {
            this.paintFrame(graphics);
            return;
        }
        Engine.resetClip(graphics);
        // From here on, tile coordinates are board-relative.
        graphics.translate(this.boardX, this.boardY);
        // Score popups sit in a row one cell below the board, the local player's spaced 17 pixels
        // from the left edge and the opponent's mirrored from the right; each uses its gem's 16
        // pixel frame row and shows its count.
        if (ImageBank.get((short) 876).status != -1) {
            for (int i = 0; i < this.scorePopups.size(); ++i) {
                final Tile tile = (Tile) this.scorePopups.elementAt(i);
                int popupX = i * 17 - this.cellSize / 2 + 8;
                if (tile.extra != GameMidlet.game.localPlayerId) {
                    popupX = (this.cellSize << 3) - i * 17 + this.cellSize / 2 - 8;
                }
                final int frameY = tile.gemType << 4;
                final int popupY = (this.cellSize << 3) + this.cellSize;
                graphics.drawRegion(ImageBank.get((short) 876).image, 0, frameY, 16, 16, 0, popupX, popupY, 3);
                Engine.smallFont.draw(graphics, String.valueOf(tile.value), popupX, (this.cellSize << 3) + this.cellSize - DisplayConfig.lineHeight / 2, 2);
            }
        }
        // Clips to the board plus half a cell on each side.
        graphics.setClip(-this.cellSize / 2, -this.cellSize / 2, (this.cellSize << 3) + this.cellSize, (this.cellSize << 3) + this.cellSize);
        // On the local turn the cursor is hidden one frame in ten; with a target picked it
        // switches frame rows every three frames.
        if (this.cursorIndex >= 0 && this.board[this.cursorIndex / 8][this.cursorIndex % 8] != null && (this.currentPlayer != GameMidlet.game.localPlayerId || Engine.frame % 10 != 5)) {
            final Sprite cursorSprite;
            if ((cursorSprite = ImageBank.get((short) ((Engine.screenSize > 250) ? 878 : 879))).status != -1) {
                final int blink = (this.targetIndex != -1 && Engine.frame % 6 < 3) ? 1 : 0;
                graphics.drawRegion(cursorSprite.image, 0, blink * this.cellSize, this.cellSize, this.cellSize, 0,
                        this.board[this.cursorIndex / 8][this.cursorIndex % 8].x,
                        this.board[this.cursorIndex / 8][this.cursorIndex % 8].y, 0);
            }
        }
        final Sprite gemSprite = ImageBank.get((short) ((Engine.screenSize > 250) ? 875 : 876));
        if (gemSprite.status != -1) {
            for (int j = 0; j < 8; ++j) {
                for (int k = 0; k < 8; ++k) {
                    // Only gem types 0 and up are drawn, so cleared (-1) and placeholder (-2)
                    // cells stay empty.
                    if (this.board[j][k] != null && this.board[j][k].gemType >= 0) {
                        graphics.drawRegion(gemSprite.image, 0, this.board[j][k].gemType * this.tileSize, this.tileSize, this.tileSize, 0, this.board[j][k].x, this.board[j][k].y, 0);
                    }
                }
            }
        }
        Engine.resetClip(graphics);
        if (Engine.screenWidth > 160) {
            this.paintFrame(graphics);
        }
        if (Settings.autoPlay) {
            Engine.smallFont.draw(graphics, Labels.text[3] + Flags.wins,
                    this.playerBarX - (10 + 10 * DisplayConfig.scale + this.barWidth) + this.barWidth,
                    this.boardY + (this.cellSize << 3) + Engine.timerFont.getHeight() + 2, 1);
            Engine.smallFont.draw(graphics, Labels.text[4] + Flags.losses,
                    this.playerBarX - (10 + 10 * DisplayConfig.scale + this.barWidth) + this.barWidth,
                    this.boardY + (this.cellSize << 3) + Engine.timerFont.getHeight() + 12, 1);
        }
        this.paintPlayers(graphics);
        Engine.resetClip(graphics);
        String timerText = "";
        // Shows seconds left: elapsed is negative before the deadline and division truncates
        // toward zero, so 5400 ms to go shows 5.
        if (BaseScreen.timerEnd != 0L) {
            final long elapsed = (BaseScreen.timeNow - BaseScreen.timerEnd) / 1000L;
            timerText = timerText + -elapsed;
        }
        Engine.timerFont.draw(graphics, timerText, this.boardX + (this.cellSize << 3) / 2,
                this.boardY + (this.cellSize << 3) + Engine.timerFont.getHeight() + 2, 2);
        // The notice is blanked for two frames in every ten.
        if (Flags.showNotice) {
            String notice = Labels.text[5];
            if (Engine.frame % 10 > 7) {
                notice = "";
            }
            Engine.titleFont.draw(graphics, notice, this.boardX + (this.cellSize << 3) / 2, this.boardY + (this.cellSize << 3) + Engine.timerFont.getHeight() - 15, 2);
        }
        this.paintEffects(graphics);
    }

    /**
     * Fills a 10 by 10 checkerboard of cells starting one cell up and left of the board, clipped
     * to half a cell around it, then draws a two-pixel outline along the clip edge.
     */
    public final void paintBackground(final Graphics graphics) {
        graphics.setClip(this.boardX - this.cellSize / 2, this.boardY - this.cellSize / 2, (this.cellSize << 3) + this.cellSize + 1, (this.cellSize << 3) + this.cellSize + 1);
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 10; ++j) {
                if (j % 2 == i % 2) {
                    graphics.setColor(5197647);
                } else {
                    graphics.setColor(2697513);
                }
                graphics.fillRect(this.boardX - this.cellSize + i * this.cellSize, this.boardY + j * this.cellSize - this.cellSize, this.cellSize, this.cellSize);
            }
        }
        graphics.setColor(0);
        graphics.drawRect(this.boardX - this.cellSize / 2, this.boardY - this.cellSize / 2, (this.cellSize << 3) + this.cellSize, (this.cellSize << 3) + this.cellSize);
        graphics.drawRect(this.boardX - this.cellSize / 2 + 1, this.boardY - this.cellSize / 2 + 1, (this.cellSize << 3) + this.cellSize - 2, (this.cellSize << 3) + this.cellSize - 2);
    }

    private void paintPlayers(final Graphics graphics) {
        int hpOffset = 0;
        int mpOffset = 0;
        for (int i = 0; i < 2; ++i) {
            final Player player = (Player) BaseScreen.players.elementAt(i);
            Sprite ring;
            // The ring shows under an attacking character (state -1, effect 0) while the attack
            // sequence runs, with a second image when boosted and frame rows switching every three
            // frames.
            if (this.turnPhase != -1 && player.state == -1 && player.effect == 0 && (ring = ImageBank.get((short) (this.boosted ? 882 : 881))).status != -1) {
                graphics.drawRegion(ring.image, 0, 48 * DisplayConfig.scale * ((Engine.frame % 6 < 3) ? 0 : 1), 48 * DisplayConfig.scale, 48 * DisplayConfig.scale, 0, player.homeX, player.y - player.height / 2, 3);
            }
            int barX;
            int mpGainOffset;
            int hpGainOffset;
            int textOffset;
            int anchor;
            int iconOffset;
            int livesOffset;
            // Local bars fill from the left, so their offsets stay 0.
            if (player.id == GameMidlet.game.localPlayerId) {
                barX = this.playerBarX - (10 + 10 * DisplayConfig.scale + this.barWidth);
                hpOffset = 0;
                mpGainOffset = 0;
                hpGainOffset = 0;
                mpOffset = 0;
                textOffset = -2;
                anchor = 1;
                iconOffset = this.barWidth - 7;
                livesOffset = this.barWidth - 16 * DisplayConfig.scale;
                if (Engine.screenWidth > 160) {
                    Engine.smallFont.draw(graphics, player.getName() + " " + Strings.nameSuffix(), barX + this.barWidth, player.y, 1);
                }
            }
            else {
                // Opponent bars fill from the right, and the offset is the empty part: barWidth
                // 40, hpDisplay 50 and maxBar 100 give a fill 20 wide starting 20 in. The gain
                // offsets do the same for the value after the pending change.
                barX = this.opponentBarX + 10 + 10 * DisplayConfig.scale;
                hpOffset += this.barWidth - player.hpDisplay * this.barWidth / player.maxBar;
                mpOffset += this.barWidth - player.mpDisplay * this.barWidth / player.maxBar2;
                hpGainOffset = this.barWidth - (player.hpDisplay + player.hpGain) * this.barWidth / player.maxBar;
                mpGainOffset = this.barWidth - (player.mpDisplay + player.mpGain) * this.barWidth / player.maxBar2;
                textOffset = this.barWidth + 2;
                iconOffset = 8;
                anchor = 0;
                livesOffset = 16 * DisplayConfig.scale;
                if (Engine.screenWidth > 160) {
                    Engine.smallFont.draw(graphics, player.getName() + " " + Strings.nameSuffix(), barX, player.y, 0);
                }
            }
            Engine.smallFont.draw(graphics, String.valueOf(player.hpDisplay), barX + textOffset, player.y - (DisplayConfig.lineHeight << 1) + 3 * DisplayConfig.scale - DisplayConfig.lineHeight / 2, anchor);
            Engine.smallFont.draw(graphics, String.valueOf(player.mpDisplay), barX + textOffset, player.y - DisplayConfig.lineHeight + 3 * DisplayConfig.scale - DisplayConfig.lineHeight / 2, anchor);
            // The lives icon is steady while not flashing and otherwise shows every other three
            // frames; livesFlash counts down only on drawn frames, so 20 lasts about 40 frames.
            if ((player.lives > 0 && player.livesFlash <= 0) || (player.livesFlash > 0 && Engine.frame % 6 < 3)) {
                ImageBank.draw(graphics, 880, barX + iconOffset, player.y - DisplayConfig.lineHeight * 3, 3);
                Engine.smallFont.draw(graphics, String.valueOf(player.lives), barX + livesOffset, player.y - DisplayConfig.lineHeight * 3 - DisplayConfig.lineHeight / 2, anchor);
                if (player.livesFlash > 0) {
                    --player.livesFlash;
                }
            }
            // The bar backgrounds flash while hp is still easing.
            if (player.hpGain != 0 && Engine.frame % 6 >= 3) {
                graphics.setColor(1908254);
            }
            else {
                graphics.setColor(0);
            }
            graphics.fillRect(barX, player.y - (DisplayConfig.lineHeight << 1), this.barWidth, 6 * DisplayConfig.scale);
            graphics.fillRect(barX, player.y - DisplayConfig.lineHeight, this.barWidth, 6 * DisplayConfig.scale);
            // A rising hp bar shows its target length behind the current fill.
            if (player.hpGain > 0) {
                graphics.setColor(16583178);
                graphics.fillRect(barX + hpGainOffset, player.y - 4 - 10 * DisplayConfig.scale, (player.hpDisplay + player.hpGain) * this.barWidth / player.maxBar, 6 * DisplayConfig.scale);
            }
            if (player.hpGain != 0 && Engine.frame % 6 >= 3) {
                graphics.setColor(16734553);
            }
            else {
                graphics.setColor(16711680);
            }
            graphics.fillRect(barX + hpOffset, player.y - (DisplayConfig.lineHeight << 1), player.hpDisplay * this.barWidth / player.maxBar, 6 * DisplayConfig.scale);
            graphics.setColor(14137273);
            graphics.drawRect(barX, player.y - (DisplayConfig.lineHeight << 1), this.barWidth, 6 * DisplayConfig.scale);
            graphics.drawRect(barX, player.y - DisplayConfig.lineHeight, this.barWidth, 6 * DisplayConfig.scale);
            if (player.mpGain > 0) {
                graphics.setColor(3771903);
                graphics.fillRect(barX + mpGainOffset, player.y - DisplayConfig.lineHeight + 1, (player.mpDisplay + player.mpGain) * this.barWidth / player.maxBar2, 6 * DisplayConfig.scale - 1);
            }
            // The mp fill also flashes while the player is active.
            if ((player.mpGain != 0 || player.active) && Engine.frame % 6 >= 3) {
                graphics.setColor(6799871);
            }
            else {
                graphics.setColor(299247);
            }
            graphics.fillRect(barX + mpOffset, player.y - DisplayConfig.lineHeight + 1, player.mpDisplay * this.barWidth / player.maxBar2, 6 * DisplayConfig.scale - 1);
        }
    }

    /**
     * Flashes use one fixed image; debris uses sheet frame extra / 5, which runs from 0 to 3 as
     * extra climbs to 19; homing fragments use extra / 2 + 1, cycling 1, 2, 2, 3; fragments with a
     * negative value are not drawn.
     */
    private void paintEffects(final Graphics graphics) {
        for (int i = 0; i < this.particles.size(); ++i) {
            final Tile tile;
            if ((tile = (Tile)this.particles.elementAt(i)).timer > 0) {
                ImageBank.draw(graphics, 877, tile.x, tile.y, 3);
            }
            else if (tile.falling) {
                this.spriteSheet.draw(tile.extra / 5, tile.x, tile.y, 0, 3, graphics);
            }
            else if (tile.value >= 0) {
                this.spriteSheet.draw(tile.extra / 2 + 1, tile.x, tile.y, 0, 3, graphics);
            }
        }
    }

	public final void showDialog(final Vector dialogText) {
        final DialogScreen dialog = DialogScreen.getInstance();
        dialog.title = "";
        dialog.titleWidth = Engine.dialogFont.getWidth(dialog.title) + 20 * DisplayConfig.scale;
        if (dialog.titleWidth < 50 + 20 * DisplayConfig.scale) {
            dialog.titleWidth = 50 + 20 * DisplayConfig.scale;
        }
        dialog.lines = dialogText;
        // The height allows one item height per line, padding on both sides, 10 more and a button.
        dialog.height = dialog.lines.size() * DisplayConfig.itemHeight + (DisplayConfig.padding << 1) + 10 + Metrics.buttonHeight;
        dialog.width = 0;
        for (int i = 0; i < dialog.lines.size(); ++i) {
            final String s = (String)dialog.lines.elementAt(i);
            // The width fits the widest line plus 20, is at least 176, and is at least 240 * scale
            // on screens 240 or wider.
            if (Engine.dialogFont.getWidth(s) + 20 > dialog.width) {
                dialog.width = Engine.dialogFont.getWidth(s) + 20;
            }
        }
        if (dialog.width < 176) {
            dialog.width = 176;
        }
        if (Engine.screenWidth >= 240 && dialog.width < 240 * DisplayConfig.scale) {
            dialog.width = 240 * DisplayConfig.scale;
        }
        dialog.x = (Engine.screenWidth - dialog.width) / 2;
        dialog.y = Engine.screenHeight - Engine.statusBar - dialog.height - 10;
        // The close command carries id -1 and this screen.
        DialogScreen.getInstance().command = new Command(Strings.closeLabel, -1, this);
        this.currentState = BaseScreen.dialogState;
        super.rightCommand = null;
        this.currentPlayer = -1;
        BaseScreen.clearStates();
        dialogOpen = null;
        // closed turns later applyMove and startTurn calls into no-ops.
        this.closed = true;
        // In auto play, Sleeper.sleep(1000) runs and then the screen resets for the next game.
        if (Settings.autoPlay) {
            Sleeper.sleep(1000);
            this.reset();
        }
    }

    /**
     * Replaces only gem types, with no animation, clearing or match check; every tile must already
     * exist.
     */
    public final void loadBoard(final byte[][] grid) {
        for (int i = 7; i >= 0; --i) {
            for (int j = 7; j >= 0; --j) {
                this.board[i][j].gemType = grid[i][j];
            }
        }
    }

    /**
     * Leaves the game: with started false update goes back to the lobby, the dialog closes, and
     * every player is reset and plays animation 4.
     */
    public final void reset() {
        super.reset();
        BaseScreen.started = false;
        this.closed = false;
        DialogScreen.getInstance().close();
        this.activePlayer = -1;
        for (int i = 0; i < BaseScreen.players.size(); ++i) {
            final Player player = (Player)BaseScreen.players.elementAt(i);
            player.resetState();
            player.playAnimation(4);
        }
    }

	/**
	 * Sets the mover and drops the whole board again from grid; unlike startGame it leaves the
	 * timer, layout and state alone.
	 */
	public final void resumeGame(final int pid, final byte[][] grid) {
        this.currentPlayer = pid;
        if (pid == GameMidlet.game.localPlayerId) {
            this.firstTurn = true;
        }
        this.fillBoard(grid);
    }

	public final void applyResult(final byte[] cells, final Result[] results, final byte combo, final Vector texts) {
        for (int i = 0; i < cells.length; ++i) {
            // Result cells are only marked here. The loop below clears every marked cell,
            // including any still marked by findMatches.
            this.board[cells[i] / 8][cells[i] % 8].marked = true;
            // Popups appear only on screens taller than 300, one per gem type: a repeat adds 20
            // frames and one to the count, and a new popup lasts 40 frames with the current player
            // recorded as owner.
            if (Engine.screenHeight > 300) {
                boolean found = false;
                for (int j = 0; j < this.scorePopups.size(); ++j) {
                    final Tile tile;
                    if ((tile = (Tile)this.scorePopups.elementAt(j)).gemType == this.board[cells[i] / 8][cells[i] % 8].gemType) {
                        tile.timer += 20;
                        found = true;
                        ++tile.value;
                        break;
                    }
                }
                if (!found) {
                    final Tile popup = new Tile();
                    popup.gemType = this.board[cells[i] / 8][cells[i] % 8].gemType;
                    popup.timer = 40;
                    popup.value = 1;
                    popup.extra = this.currentPlayer;
                    this.scorePopups.addElement(popup);
                }
            }
        }
        for (int k = 0; k < 8; ++k) {
            for (int l = 0; l < 8; ++l) {
                if (this.board[k][l].marked) {
                    this.board[k][l].marked = false;
                    // The gem type doubles as the spawnEffect type, so the gem decides where its
                    // fragments fly.
                    this.spawnEffect(this.board[k][l].x + 12, this.board[k][l].y + 12, this.board[k][l].gemType);
                    this.board[k][l].gemType = -1;
                }
            }
        }
        // The collapse runs first, so the results then set gem types by cell index in the shifted
        // grid.
        this.collapseColumns();
        for (int i = 0; i < results.length; ++i) {
            final int cell = results[i].cell;
            this.board[cell / 8][cell % 8].gemType = results[i].gemType;
        }
        // A combo is announced only above 1.
        if (combo > 1) {
            Engine.showFloatingText(Labels.text[6] + combo, Engine.centerX, Engine.centerY, 1, 20);
        }
        if (texts.size() > 0) {
            for (int j = 0; j < texts.size(); ++j) {
                // The last argument grows by 30 for each text.
                Engine.showFloatingText((String)texts.elementAt(j), Engine.centerX, Engine.centerY + 40, 1, j * 30);
            }
        }
        for (int i = 0; i < 2; ++i) {
            final Player player = (Player)BaseScreen.players.elementAt(i);
            player.playAnimation(4);
            // Each other seat that took hits draws the mover's character toward it unless that
            // character is already in state -1; state -1 then starts update's attack sequence, and
            // the hit seat's lives flash when it has any.
            if (player.id != this.currentPlayer && player.hitCount > 0) {
                final Player attacker;
                if ((attacker = BaseScreen.getPlayer(this.currentPlayer)).state != -1) {
                    attacker.approach(player.homeX, player.y);
                }
                attacker.state = -1;
                if (player.lives > 0) {
                    player.livesFlash = 20;
                }
            }
        }
        Engine.reset();
    }

	public final void applyMove(final int playerId, final int targetIndex, final int cursorIndex) {
        if (this.closed) {
            return;
        }
        final Player player;
        // Effect 4, set when the attack sequence starts, is cleared once the player moves.
        if ((player = BaseScreen.getPlayer(playerId)) != null && player.effect == 4) {
            player.effect = 0;
        }
        // The local move has already been swapped and animated here, so only a chain scan runs;
        // pendingTurnEnd lets a scan that finds nothing pass the turn, and pendingRescan repeats
        // the scan after each refill lands.
        if (playerId == GameMidlet.game.localPlayerId) {
			this.pendingTurnEnd = true;
			this.findMatches();
			this.pendingRescan = true;
			return;
        }
        // Another player's move is replayed with the same swap slide.
        this.currentState = BaseScreen.idleState;
        super.rightCommand = null;
        this.targetIndex = targetIndex;
        this.cursorIndex = cursorIndex;
        this.swapCells();
        // With player id -1 the swap is shown without update's match check or report.
        if (playerId == -1) {
            this.swapPending = false;
            this.targetIndex = -1;
        }
    }

	public final void startTurn(final int currentPlayer) {
        if (this.closed) {
            return;
        }
        this.targetIndex = -1;
        // Each turn restarts the full time limit.
        BaseScreen.timerEnd = System.currentTimeMillis() + BaseScreen.seconds * 1000;
        this.currentPlayer = currentPlayer;
        this.pendingRescan = false;
        if (currentPlayer == GameMidlet.game.localPlayerId) {
            // With no possible swap the client reports it and leaves the turn closed.
            if (!this.hasPossibleMove()) {
                GameUi.getInstance().sendNoMove();
                return;
            }
            super.rightCommand = this.passCommand;
            this.currentState = this.playState;
            // Auto play blocks for the delay, then lets MoveFinder swap at once.
            if (Settings.autoPlay) {
                if (Settings.autoDelay > 0) {
                    Sleeper.sleep(Settings.autoDelay);
                }
                this.solver = new MoveFinder(this.board);
                if (this.solver.getTarget() != -1) {
                    this.cursorIndex = this.solver.getCursor();
                    this.targetIndex = this.solver.getTarget();
                    this.dragging = false;
                    this.swapCells();
                    return;
                }
            }
        }
        else {
            // On the other player's turn, input and the pass key stay off.
            this.pendingTurnEnd = false;
            this.currentState = null;
            super.rightCommand = null;
        }
    }

}
