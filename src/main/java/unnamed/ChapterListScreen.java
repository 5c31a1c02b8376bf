package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMidlet;

/**
 * Lets players pick a chapter to play.
 */
public final class ChapterListScreen extends Loader {
	
	/** The screen's shared instance. */
	public static ChapterListScreen instance;
	
	/** The currently selected index. */
	public int selectedIndex;
	
	/** Whether we have expanded the current list. */
	private boolean expanded = false;
	
	/** Icon drawn beside the entries of an expanded chapter. */
	private Image tpImage;
	
	/** The target scroll offset of the view. */
	private static int viewOffset;
	
	/** Scrolling variables. */
	private static int scrollY;
	private static int scrollVelocity;
	private static int scrollForce;
	
	/** The largest scroll offset. */
	private static int maxScroll;
	
	/** The height of the list view. */
	private static int viewHeight;
	
	/** Coordinates for the view box. */
	private static int viewX;
	private static int viewY;
	
	/** Index of the next chapter file to load. */
	private int scanIndex = 0;
	
	/** Pointer interaction processing. */
	private long pressTime;
	private int flingVelocity;
	private boolean dragging;
	private int dragStartY;
	
	/** Pointer tracking and frame counting. */
	private long frameCounter;
	private long dragStartFrame;
	private int dragStartPointer;
	
	/** @return The screen's shared instance. */
	public static ChapterListScreen getInstance() {
		return instance == null ? (instance = new ChapterListScreen()) : instance;
	}
	  
	/** Prepares the screen when it is shown. */
	public final void onEnter() {
		super.onEnter();
		    
		// Reset the screen.
		resetLayout();
		scanIndex = 0;
	    
		// Create the menu commands if they are missing.
		if (leftMenu == null) {
			initMenus();
		}
	    
		// Clamp to the required screen position.
		clampScrollPosition();
	}
	  
	/** Constructs the ChapterListScreen. */
	public ChapterListScreen() {
	    Resources.load(Strings.RESOURCES_MAIN);
	    tpImage = Resources.loadImage("tp");
	    Resources.releaseUnused();
	    
	    // Build the screen selection menu.
	    initMenus();
	    MathUtil.reset();
	}
	
	/**
	 * Handles menu selections.
	 * @param id The button identifier.
	 * @param key The key command executed.
	 */
	public final void handleCommand(int id, int key) {
		switch (id) {
			case 0: {
				// A positive subSelection while expanded means an entry row is highlighted, so
				// this opens the entry instead of toggling the chapter.
				if (expanded && subSelection > 0) {
	        		main.Engine.showMessage(Strings.MSG_OPENED);
	        		Session.getInstance().startTime = System.currentTimeMillis();
	        		Session.getInstance().save();
	        		main.Engine.show(GardenBoard.getInstance());
					return;
				}
				
				if (!expanded) {
					expanded = true;
					
					// Reposition the view and select a random entry of the chapter.
					resetLayout();
					// randomInt is given the entry count minus one and the result is shifted up by
					// one, so index 0, the chapter title, is never picked.
					subSelection = MathUtil.randomInt(GameMidlet.labels[GameState.getInstance().progress[4]][selectedIndex].length - 1) + 1;
					clampScrollPosition();
				} else {
					expanded = false;
				}
				break;
			}
			case 1: {
				String content;
				
	    		// Look for the next chapter file that yields text.
	    		while (true) {
	    			main.Engine.showMessage(Strings.MSG_LOADING);
	    			
	    			// Notify the player once every file has been tried, and start over.
	    			if (scanIndex >= GameMidlet.chapterFiles[GameState.getInstance().progress[4]].length) {
	    				main.Engine.showAlert(Strings.MSG_DONE);
	    				scanIndex = 0;
	    				return;
	    			}
	    			
	    			if ((content = GameMidlet.loadText(GameMidlet.chapterFiles[GameState.getInstance().progress[4]][scanIndex])) != null) {
	    				++scanIndex;
	    				break;
	    			}
	    			++scanIndex;
	    		}
	    		
	    		// Break apart a string into each element.
	    		String[] chapterArray = main.Engine.text.split(content, "*");
	    		GameMidlet.numbers[GameState.getInstance().progress[4]] = new int[chapterArray.length - 1][];
	    		GameMidlet.values[GameState.getInstance().progress[4]] = new String[chapterArray.length - 1][];
	    		GameMidlet.labels[GameState.getInstance().progress[4]] = new String[chapterArray.length - 1][];
	    		
	    		for (int i = 1; i < chapterArray.length; ++i) {
	    			String[] contentArray = main.Engine.text.split(chapterArray[i], "\n");
	    			// Each chapter block holds a title line, entry lines and one trailing line
	    			// that is not parsed, so labels get the title plus one slot per entry while
	    			// values and numbers get only the entries. A block of 5 lines gives 4 labels,
	    			// 3 values and 3 numbers.
	    			GameMidlet.labels[GameState.getInstance().progress[4]][i - 1] = new String[contentArray.length - 1];
	    			GameMidlet.values[GameState.getInstance().progress[4]][i - 1] = new String[contentArray.length - 2];
	    			GameMidlet.numbers[GameState.getInstance().progress[4]][i - 1] = new int[contentArray.length - 2];
	    			
	    			// The first line is the chapter title.
	    			GameMidlet.labels[GameState.getInstance().progress[4]][i - 1][0] = contentArray[0];
	    			
	    			// Process the label's values.
	    			for (int j = 1; j < contentArray.length - 1; ++j) {
	    				// Each entry line is "label:value:number" plus one extra character after
	    				// the number; a line with fewer than three fields throws, and a number
	    				// that does not parse throws NumberFormatException.
	    				String[] fields = main.Engine.text.split(contentArray[j], ":");
	    				GameMidlet.labels[GameState.getInstance().progress[4]][i - 1][j] = fields[0];
	    				GameMidlet.values[GameState.getInstance().progress[4]][i - 1][j - 1] = fields[1];
	    				
	    				// Drop the trailing character before parsing the number.
	    				fields[2] = fields[2].substring(0, fields[2].length() - 1);
	    				GameMidlet.numbers[GameState.getInstance().progress[4]][i - 1][j - 1] = Integer.parseInt(fields[2]);
	    			}
	    		}
	    		
	    		// Regenerate images.
	    		ImageBank.reload();
	    		main.Engine.refresh();
	    		
	    		// Reset ChapterListScreen items: the new table starts from its first chapter, closed.
	    		expanded = false;
	    		selectedIndex = 0;
	    	    resetLayout();
				break;
			}
			case 2: {
				expanded = false;
				selectedIndex = 0;
				subSelection = 0;
				Session.getInstance().reset();
				break;
			}
			default: {
				break;
			}
		}
	}
	  
	/** Initializes the screen's menu system. */
	public final void initMenus() {
		// Return early if we haven't yet loaded screen strings.
		if (Strings.LABEL_SELECT == null) {
			return;
		}
		
	    // Configure "Select" when the game mode is zero.
	    if (main.Engine.gameMode == 0) {
	    	leftMenu = new MenuItem(Strings.LABEL_SELECT, 0);
	    }
	    
	    // Configure the center command when the demo flag is clear.
	    if (GameMidlet.demoFlag == 0) {
	    	centerMenu = new MenuItem(Strings.LABEL_EXTRA, 1);
	    }
	    
	    // Configure "Back".
	    rightMenu = new MenuItem(Strings.LABEL_BACK, 2);
	}
	
	/** Setup a new screen module. */
	public final void resetLayout() {
	    // Hide the highlight.
	    if (main.Engine.gameMode > 0) {
	    	highlightHidden = true;
	    }

	    // Setup the module.
	    int moduleWidth = 176;
	    // The list is at most 176 units wide and narrower on smaller screens; the width is
	    // multiplied by the display scale and the height is six rows.
	    if (moduleWidth > main.Engine.screenWidth) {
	    	moduleWidth = main.Engine.screenWidth;
	    }
	    Metrics.getInstance().setup(Strings.TITLE, moduleWidth * DisplayConfig.scale, rowHeight * 6, 1);
	    
	    // Setup the frame.
	    viewX = Metrics.getInstance().boxX + 4;
	    viewY = Metrics.getInstance().boxY + Metrics.borderWidth + DisplayConfig.padding;
	    viewHeight = Metrics.getInstance().boxHeight - (Metrics.borderWidth + (DisplayConfig.padding << 1));

	    // Set the largest scroll offset.
	    maxScroll = rowHeight * GameMidlet.labels[GameState.getInstance().progress[4]].length +
	        (expanded ? rowHeight * GameMidlet.labels[GameState.getInstance().progress[4]][selectedIndex].length : 0) - viewHeight;

	    // Reset variables.
	    viewOffset = 0;
	    scrollY = 0;

	    // Don't allow negative scrolling increments.
	    if (maxScroll < 0) {
	    	maxScroll = 0;
	    }
	}
	  
	/** Updates scrolling positions. */
	public final void updateScroll() {
		// Fling code.
	    if(flingVelocity != 0) {
	    	// Past either end the fling decays faster and advances at half the in-range rate.
	    	if (scrollY < 0 || scrollY > maxScroll) {
	    		flingVelocity -= (flingVelocity / 4);
	    		scrollY  += (flingVelocity / 20);
	    		if (MathUtil.abs(flingVelocity) / 10 <= 1) {
	    			flingVelocity = 0;
	    		}
	    	}
	    	if (scrollY < 0) {
	    		// Overscroll is capped at half a view height; the target then snaps back to the
	    		// nearest end and the fling stops.
	    		if (scrollY < -viewHeight / 2) {
	    			scrollY = -viewHeight / 2;
	    			viewOffset = 0;
	    			flingVelocity = 0;
	    		}
	    	} else if (scrollY > maxScroll) {
	    		if (scrollY > maxScroll + viewHeight / 2) {
	    			scrollY = maxScroll + viewHeight / 2;
	    			viewOffset = maxScroll;
	    			flingVelocity = 0;
	    		}
	    	} else {
	    		scrollY += flingVelocity / 10;
	    	}
	    	viewOffset = scrollY;
	    	flingVelocity -= (flingVelocity / 10);
	    	if (flingVelocity / 10 == 0) {
	    		flingVelocity = 0;
	    	}
	    } else {
	    	if (scrollY < 0) {
	    		viewOffset = 0;
	    	} else if (scrollY > maxScroll) {
	    		viewOffset = maxScroll;
	    	}
	    }

	    // Smooth scrolling.
	    if (scrollY != viewOffset) {
	    	// The spring pull is four times the distance to the target. Velocity is kept in
	    	// sixteenths of a pixel: the whole pixels are applied and only the low four bits carry
	    	// over to the next frame.
	    	scrollForce = (viewOffset - scrollY) << 2;
	    	scrollVelocity += scrollForce;
	    	scrollY += (scrollVelocity >> 4);
	    	scrollVelocity &= 15;
	    }
	    
	    main.Engine.background.update();
	}
	  
	/**
	 * Update the current selection.
	 * @param selectedIndex The new index number.
	 */
	private void setSelectedIndex (int selectedIndex) {
		this.selectedIndex = selectedIndex;
	    // The index wraps, so stepping past the last chapter goes to the first and before the
	    // first goes to the last.
	    if (this.selectedIndex >= GameMidlet.labels[GameState.getInstance().progress[4]].length) {
	    	this.selectedIndex = 0;
	    }
	    if (this.selectedIndex < 0) {
	    	this.selectedIndex = GameMidlet.labels[GameState.getInstance().progress[4]].length - 1;
	    }
	}
	  
	/**
	 * Update the current subSelection.
	 * @param sub The new sub-selection number.
	 * @param collapse True if we are to collapse the subSelection list when hitting the limit.
	 */
	public final void setSubSelection (int sub, boolean collapse) {
		subSelection = sub;
	    // Both the title slot 0 and any index past the last entry fall back to 0, so stepping off
	    // either end of the entries collapses the list when collapse is set.
	    if (subSelection >= GameMidlet.labels[GameState.getInstance().progress[4]][selectedIndex].length || subSelection <= 0) {
	    	subSelection = 0;
	    	if (collapse) {
	    		expanded = false;
	    		resetLayout();
	    	}
	    }
	}
	  
	/**
	 * Updates the selection from keys and pointer input.
	 */
	public final void update() {
		++frameCounter;

	    // Keys move to the next or previous chapter.
	    boolean selectionChanged = false;
	    if (main.Engine.isKeyDown(8)) {
	    	selectionChanged = true;
	    	if (!expanded) {
	    		setSelectedIndex(selectedIndex + 1);
	    	} else {
	    		setSubSelection(subSelection + 1, true);
	    	}
	    } else if (main.Engine.isKeyDown(2)) {
	    	selectionChanged = true;
	    	if (!expanded) {
	    		setSelectedIndex(selectedIndex - 1);
	    	} else {
	    		setSubSelection(subSelection - 1, true);
	    	}
	    }

	    // Touch controls.
	    if (main.Engine.pointerPressed && main.Engine.hitTest(viewX, viewY, Metrics.getInstance().boxWidth, viewHeight)) {
	    	main.Engine.pointerPressed = false;
	    	dragStartY = scrollY;
	    	dragging = true;
	    	pressTime = System.currentTimeMillis() / 10;
	    }

	    if (dragging) {
	    	long elapsedTime = System.currentTimeMillis() / 10 - pressTime;
	    	int deltaY = main.Engine.pointerDelta();
	    	if (main.Engine.pointerDown) {
	    		// Sample the pointer for the fling velocity.
	    		if(main.Engine.tickCount % 3 == 0) {
	    			dragStartPointer = main.Engine.pointerY;
	    			dragStartFrame = frameCounter;
	    		}
	    		flingVelocity = 0;
	    		// Converts the pointer's screen y into a row index within the scrolled list.
	    		int position = (main.Engine.pointerY - viewY + viewOffset) / rowHeight;

	    		if (expanded) {
	    			// While expanded, rows are counted from the chapter title, so this may become
	    			// zero or negative, or pass the last entry, for rows outside the expanded
	    			// entries.
	    			subSelection = position - selectedIndex;
	    		} else {
	    			if (position >= 0 && position < GameMidlet.labels[GameState.getInstance().progress[4]].length) {
	    				selectedIndex = position;
	    			}
	    		}
	    		
	    		// Scroll dragged.
	    		if (MathUtil.abs(deltaY) >= (20 * DisplayConfig.scale)) {
	    			highlightHidden = true;
	    		} else {
	    			if (elapsedTime > 10 && elapsedTime < 20) {
	    				highlightHidden = false;
	    			}
	    		}

	    		// Scroll dragged beyond scrolling maximum.
	    		viewOffset = dragStartY + deltaY;
	    		// Outside the scroll range a drag moves the list at half the pointer distance.
	    		if (viewOffset < 0 || viewOffset > maxScroll) {
	    			viewOffset =  dragStartY + deltaY / 2;
	    		}
	    		scrollY = viewOffset;
	    	}

	    	if (main.Engine.pointerReleased && main.Engine.hitTest(viewX, viewY, Metrics.getInstance().boxWidth, viewHeight)) {
	    		// Fling the scrollable list.
	    		int dragTime = (int) (frameCounter - dragStartFrame);
	    		int delta = dragStartPointer - main.Engine.pointerY;
	    		// A fling starts only after more than 40 pixels of movement within ten frames, and
	    		// only while the view is strictly inside its scroll range. dragTime is at least 1
	    		// here, because a drag longer than zero frames is required for dragTime < 10 to
	    		// matter once sampling has run.
	    		if (MathUtil.abs(delta) > 40 && dragTime < 10 && viewOffset > 0 && viewOffset < maxScroll) {
	    			flingVelocity = (delta / dragTime) * 10;
	    		}
	    		dragStartFrame = -1;

	    		// A release that moved less than 20 scaled pixels counts as a tap instead of a
	    		// drag.
	    		if ((Math.abs(deltaY)) < (20 * DisplayConfig.scale)) {
	    			// A quick tap shows the highlight again.
	    			if (elapsedTime <= 10) {
	    				highlightHidden = false;
	    			}
	    			
	    			// Menu item selection.
	    			if (!highlightHidden) {
	    				int position = (main.Engine.pointerY - viewY + viewOffset) / rowHeight;
	    				
	    				if (expanded) {
	    					// Items below a chapter.
	    					if (position - selectedIndex > 0 &&
	    						position - selectedIndex < GameMidlet.labels[GameState.getInstance().progress[4]][selectedIndex].length) {
	    						subSelection = position - selectedIndex;
	    						handleCommand(0, -1);
	    					} else {
	    						// Items above the popup.
	    						if (position - selectedIndex <= 0) {
	    							expanded = false;
	    							subSelection = 0;
	    							selectedIndex = position;
	    							selectionChanged = true;
	    						}
	    						// Items below the popup.
	    						else if (position >= GameMidlet.labels[GameState.getInstance().progress[4]][selectedIndex].length - selectedIndex &&
	    							position < GameMidlet.labels[GameState.getInstance().progress[4]][selectedIndex].length - 1 +
	    							GameMidlet.labels[GameState.getInstance().progress[4]].length) {
	    							expanded = false;
	    							subSelection = 0;
	    							// Below the expanded chapter every row index is shifted by the
	    							// number of entry rows, which is labels length minus one for
	    							// the title.
	    							selectedIndex = position - GameMidlet.labels[GameState.getInstance().progress[4]][selectedIndex].length + 1;
	    							selectionChanged = true;
	    						}
	    					}
	    				} else {
	    					// When not expanded, a tap is treated like a "Select" soft-key press.
	    					if (position >= 0 && position < GameMidlet.labels[GameState.getInstance().progress[4]].length) {
	    						selectedIndex = position;
	    						handleCommand(0, -1);
	    					}
	    				}
	    			}
	    		}
	    	}
	    }
	    
	    // Reset dragging information.
	    if (main.Engine.pointerReleased) {
	    	dragging = false;
	    }

	    // Keep the selection in view after it changed.
	    if (selectionChanged) {
	    	clampScrollPosition();
	    }
	    updateScroll();

	    super.update();
	}

	/** Sets the visible location of the selected index. */
	private void clampScrollPosition() {
		// Centres the selected row in the view and then limits it to the scroll range; when
		// expanded the entry offset is added below the chapter row.
		viewOffset = ((expanded ? subSelection : 0) + selectedIndex) * rowHeight - viewHeight / 2 + rowHeight / 2;
	    if(viewOffset < 0) {
	    	viewOffset = 0;
	    }
	    if(viewOffset > maxScroll) {
	    	viewOffset = maxScroll;
	    }
	}

	public final void paint(Graphics g) {
		// Render screen background component.
		main.Engine.background.paint(g);
		main.Engine.background.paintOverlay(g);
		
		// Render the screen frame.
	    main.Engine.drawFrame(g);

	    // Render the graphic metrics of the screen selection menu.
	    Metrics.getInstance().paint(g);
	    
	    // Render the subtitle.
	    main.Engine.label.draw(g, Strings.LABEL_CHAPTER + ", " + Session.getInstance().player.getName(),
	        Metrics.getInstance().boxX + (Metrics.getInstance().boxWidth / 2), Metrics.getInstance().boxY - DisplayConfig.footerOffset, 2);
	    
	    // Translate and clip the list.
	    g.translate(viewX, viewY);
	    // The clip is set before the scroll translation, so it stays fixed over the view box while
	    // the list moves under it.
	    g.setClip(0, 0, Metrics.getInstance().boxWidth - 9, Metrics.getInstance().boxHeight - (Metrics.borderWidth + (DisplayConfig.padding << 1)));
	    g.translate(0, -scrollY);

	    // Draw the selection highlight.
	    if (!highlightHidden) {
	    	main.Engine.highlight.draw(g, 2 * DisplayConfig.scale, selectedIndex * rowHeight + (expanded ? subSelection * rowHeight : 0),
	            Metrics.getInstance().boxWidth - 8 - (4 * DisplayConfig.scale), rowHeight);
	    }

	    // Draw the list of chapter titles.
	    int chapterCursor = (rowHeight - DisplayConfig.iconHeight) / 2;
	    // chapterCursor starts half the spare row space down so that text sits vertically centred
	    // in each row.
	    for (int i = 0; i < GameMidlet.labels[GameState.getInstance().progress[4]].length; ++i) {
	    	main.Engine.text.drawText(g, GameMidlet.labels[GameState.getInstance().progress[4]][i][0], 24 * DisplayConfig.scale, chapterCursor, 0);
	    	Metrics.arrowIcon.draw(0, 14 * DisplayConfig.scale, chapterCursor + (DisplayConfig.iconHeight / 2), 5, 3, g);
	    	
	        // Draw the entries of the expanded chapter under its title.
	        chapterCursor += rowHeight;
	        // The entries of the expanded chapter are drawn right under its title and push the
	        // following chapters down, matching the row arithmetic used for pointer hits.
	        if (expanded && selectedIndex == i) {
	        	for(int j = 1; j < GameMidlet.labels[GameState.getInstance().progress[4]][i].length; ++j) {
	        		main.Engine.text.drawText(g, GameMidlet.labels[GameState.getInstance().progress[4]][i][j], 36 * DisplayConfig.scale, chapterCursor, 0);
	        		g.drawImage(tpImage, 24 * DisplayConfig.scale, chapterCursor + (DisplayConfig.iconHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
	        		chapterCursor += rowHeight;
	        	}
	        }
	    }
	    
	    super.paint(g);
	}
}
