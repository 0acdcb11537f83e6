/*
 * Presents a six-by-seven falling-piece game on a Canvas. It sizes the grid from the screen, turns
 * LEFT, RIGHT and FIRE keys into column moves, and starts a Drop thread for each played piece.
 * placeRed and placeYellow record pieces in squareStatus and call checkWinner, which marks winning
 * lines, updates Stats and alerts c4. When a connection is open, the local player's moves are
 * forwarded to c4 as codes 1 (left), 2 (right) and 3 (play), and turn text is drawn below the
 * grid.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Board extends Canvas {
	private C4 c4;
	private Stats stats;
	private Drop drop;
	
	/**
	 * Hover-piece images, loaded by setSquareGraphics when advanced graphics are on; paint draws
	 * them instead of a filled arc.
	 */
	private Image redPiece;
	private Image yellowPiece;
	
	private boolean advGraphics = false;
	private boolean graphicsSet = false;
	private boolean pieceGraphicsFound = true;
	
	private InputStream dropStream;
	private Player dropPlayer;
	private InputStream endStream;
	private Player endGamePlayer;
	private boolean soundFound = true;
	
	private static final int NUMROWS = 6;
	private static final int NUMCOLS = 7;
	private int SQUAREWIDTH;
	private int SQUAREHEIGHT;
	private int LEFTPADDING;
	private int TOPPADDING;
	private int textPadding = 0;
	
	private boolean redStarted = false;
	private int currentColumn = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private Square[][] squares;
	/**
	 * Per-cell state used for win checks: 0 empty, 1 red, 2 yellow, and 3 or 4 once setWinner
	 * marks a counted winning line.
	 */
	private int[][] squareStatus;
	private boolean redsTurn = true;
	private boolean haveWinner = false;
	private boolean canPlay = true; 
	
	private int gameAction = 0;
	
	public Board(C4 c4) {
		this.c4 = c4;
		squares = new Square[NUMROWS][NUMCOLS];
		squareStatus = new int[NUMROWS][NUMCOLS];
		// If either player cannot be created, soundFound is cleared and every later start() call
		// is skipped.
		dropStream = getClass().getResourceAsStream("/drop.wav");
		endStream = getClass().getResourceAsStream("/endSound.wav");
		try {
			dropPlayer = Manager.createPlayer(dropStream, "audio/x-wav");
			endGamePlayer = Manager.createPlayer(endStream, "audio/x-wav");
		}
		catch(Exception e) {
			soundFound = false;
		}
		
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Screens under 70 pixels in either dimension ask c4 to destroy the app.
		if(screenWidth < 70 || screenHeight < 70) {
			c4.notifyDestroyed();
		}
		
		for(int i = 0; i < NUMROWS; i++) {
			for(int j = 0; j < NUMCOLS; j++) {
				squares[i][j] = new Square(i,j);
				squareStatus[i][j] = 0;
			}
		}
		
		calculateBoard();
		stats = new Stats(c4.getStatsString());
		
	}
	
	public void calculateBoard() {
		// With a connection open, 20 extra pixels are reserved for the turn text that paint draws
		// at the bottom edge.
		if(c4.isConnectionOpen()) {
			textPadding = 20; 
		}
		else {
			textPadding = 0;
		}
		
		// Square size is chosen from the screen size, leaving room for the turn text
		if(!((screenWidth < 70 && screenHeight < 70 + textPadding) || 
		(screenWidth >= 105 && screenHeight >= 105 + textPadding))) {
			SQUAREWIDTH = 10;
			SQUAREHEIGHT = 10;
		}
		else if(!((screenWidth < 105 && screenHeight < 105 + textPadding) || 
		(screenWidth >= 140 && screenHeight >= 140 + textPadding))) {
			SQUAREWIDTH = 15;
			SQUAREHEIGHT = 15;
		}
		else if(!((screenWidth < 140 && screenHeight < 140 + textPadding) || 
		(screenWidth >= 175 && screenHeight >= 175 + textPadding))) {
			SQUAREWIDTH = 20;
			SQUAREHEIGHT = 20;
		}
		else if(!((screenWidth < 175 && screenHeight < 175 + textPadding) || 
		(screenWidth >= 210 && screenHeight >= 210 + textPadding))) {
			SQUAREWIDTH = 25;
			SQUAREHEIGHT = 25;
		}
		else if(!((screenWidth < 210 && screenHeight < 210 + textPadding) || 
		(screenWidth >= 245 && screenHeight >= 245 + textPadding))) {	
			SQUAREWIDTH = 30;
			SQUAREHEIGHT = 30;
		}
		else if(!((screenWidth < 245 && screenHeight < 245 + textPadding) || 
		(screenWidth >= 280 && screenHeight >= 280 + textPadding))) {
			SQUAREWIDTH = 35;
			SQUAREHEIGHT = 35;
		}
		else {
			SQUAREWIDTH = 40;
			SQUAREHEIGHT = 40;
		}
		
		// TOPPADDING divides by 4 over seven square heights: six rows plus one top row for the
		// hovering piece. Example: a 120x160 screen without text picks 15, so LEFTPADDING =
		// (120-105)/2 = 7 and TOPPADDING = (160-105)/4 = 13.
		LEFTPADDING = (screenWidth - (SQUAREWIDTH * NUMCOLS)) / 2;
		TOPPADDING = (screenHeight - (SQUAREHEIGHT * 7)) / 4;
		
		for(int i = 0; i < NUMROWS; i++) {
			for(int j = 0; j < NUMCOLS; j++) {
				squares[i][j].setWidthAndHeight(SQUAREWIDTH, SQUAREHEIGHT);
			}
		}
		
		repaint();
	}
	
	/**
	 * Refreshes every square for the chosen graphics mode. The piece images are loaded only the
	 * first time advanced mode is on; graphicsSet then blocks further loads.
	 */
	public void setSquareGraphics(boolean advGraphics) {
		boolean graphicsFound = false;
		if(advGraphics) {
			graphicsFound = Images.setupImages(SQUAREWIDTH);
		}
		
		for(int i = 0; i < NUMROWS; i++) {
			for(int j = 0; j < NUMCOLS; j++) {
				squares[i][j].updateGraphics(advGraphics, squareStatus[i][j], 
				haveWinner, redsTurn);
				squares[i][j].setGraphicsFound(graphicsFound);
			}
		}
		
		this.advGraphics = advGraphics;
		
		if(this.advGraphics && !graphicsSet) {
			try {
				// SQUAREWIDTH is always one of these seven sizes, because calculateBoard assigns
				// only these values.
				switch(SQUAREWIDTH) {
					case 10:
						redPiece = Image.createImage("/redPiece1010.png");
						yellowPiece = Image.createImage("/yellowPiece1010.png");
						break;
					case 15:
						redPiece = Image.createImage("/redPiece1515.png");
						yellowPiece = Image.createImage("/yellowPiece1515.png");
						break;
					case 20:
						redPiece = Image.createImage("/redPiece2020.png");
						yellowPiece = Image.createImage("/yellowPiece2020.png");
						break;
					case 25:
						redPiece = Image.createImage("/redPiece2525.png");
						yellowPiece = Image.createImage("/yellowPiece2525.png");
						break;
					case 30:
						redPiece = Image.createImage("/redPiece3030.png");
						yellowPiece = Image.createImage("/yellowPiece3030.png");
						break;
					case 35:
						redPiece = Image.createImage("/redPiece3535.png");
						yellowPiece = Image.createImage("/yellowPiece3535.png");
						break;
					case 40:
						redPiece = Image.createImage("/redPiece4040.png");
						yellowPiece = Image.createImage("/yellowPiece4040.png");
						break;
				}
				graphicsSet = true;
			}
			catch(IOException ioe) {
				pieceGraphicsFound = false;
			}
		}
	}
	
	protected void keyPressed(int keyCode) {
		// Keys are taken only while play is open and no one has won, and only on the local turn:
		// the client moves red, the server moves yellow, and with no connection both colours share
		// this device.
		if(!haveWinner && canPlay && ((redsTurn && !c4.isServer()) ||
		(!redsTurn && c4.isServer()) || !c4.isConnectionOpen())) {
			gameAction = this.getGameAction(keyCode);
			switch(gameAction) {
				case Canvas.LEFT:
					moveLeft();
					break;
				case Canvas.RIGHT:
					moveRight();
					break;
				case Canvas.FIRE:
					playMove();
					break;
			}
		}	
	}
	
	public void moveLeft() {
		if(currentColumn > 0) {
			currentColumn--;
			repaint();
		}
		// The move code is sent on the local turn even when the column is already at an edge and
		// does not change.
		if(((redsTurn && !c4.isServer()) ||
		(!redsTurn && c4.isServer())) && c4.isConnectionOpen()) {
			c4.sendMove(1);
		}
	}
	
	public void moveRight() {
		if(currentColumn < 6) {
			currentColumn++;
			repaint();
		}
		if(((redsTurn && !c4.isServer()) ||
		(!redsTurn && c4.isServer())) && c4.isConnectionOpen()) {
			c4.sendMove(2);
		}
	}
	
	public void playMove() {
		if(canPlay) {
			if(((redsTurn && !c4.isServer()) ||
			(!redsTurn && c4.isServer())) && c4.isConnectionOpen()) {
				c4.sendMove(3);
			}
			// Scans upward from the bottom row; tempRow keeps the first, lowest, empty cell.
			// Example: rows 5 and 4 filled gives 3. A full column leaves -1, so nothing drops, but
			// the game is still marked started.
			int tempRow = -1;
			for(int i = NUMROWS - 1; i >= 0; i--) {
				if(squareStatus[i][currentColumn] == 0 && tempRow == -1) {
					tempRow = i;
				}
			}
			if(tempRow != -1) {
				drop = new Drop(this);
				drop.setColumnAndBottom(currentColumn, tempRow);
				drop.dropStart();
				drop.start();
				
				try {
					if(c4.getSound() && soundFound) {
						dropPlayer.start();
					}
				}
				catch(MediaException me) {
					System.out.println("Problem starting player");
				}
			}
			
			c4.setGameStarted(true);
			System.gc();
		}
	}
	
	/**
	 * Status 1 is set before checkWinner runs so the new piece counts in the scan.
	 */
	public void placeRed(int i, int j) {
		squareStatus[i][j] = 1;
		squares[i][j].setRed();
		checkWinner();
	}
	
	public void placeYellow(int i, int j) {
		squareStatus[i][j] = 2;
		squares[i][j].setYellow();
		checkWinner();
	}
	
	/**
	 * Scans every possible line of four: vertical and both diagonals start in rows 0 to 2,
	 * horizontal starts in columns 0 to 3. statsCounted is true only until the first line is
	 * found, so only that line updates Stats and gets the 3 or 4 marks; later lines are still
	 * highlighted.
	 */
	public void checkWinner() {
		boolean statsCounted = true;
		int filledColumnCount = 0;
		for(int i = 0; i < NUMCOLS; i++) {
			for(int j = 0; j < NUMROWS - 3; j++) {
				if(squareStatus[j][i] == squareStatus[j+1][i] &&
				squareStatus[j+1][i] == squareStatus[j+2][i] && 
				squareStatus[j+2][i] == squareStatus[j+3][i] &&
				squareStatus[j][i] != 0) {
					setWinner(j,i,j+1,i,j+2,i,j+3,i,
					statsCounted);
					if(statsCounted) {
						statsCounted = false;
					}
				}
				// Down-right diagonals need three columns to the right, so they start only in
				// columns 0 to 3.
				if(i < 4) {
					if(squareStatus[j][i] == squareStatus[j+1][i+1] && 
					squareStatus[j+1][i+1] == squareStatus[j+2][i+2] &&
					squareStatus[j+2][i+2] == squareStatus[j+3][i+3] &&
					squareStatus[j][i] != 0) {
						setWinner(j,i,j+1,i+1,j+2,i+2,j+3,i+3, 
						statsCounted);
						if(statsCounted) {
							statsCounted = false;
						}
					}
				}
				// Down-left diagonals need three columns to the left, so they start only in
				// columns 3 to 6.
				if(i > 2) {
					if(squareStatus[j][i] == squareStatus[j+1][i-1] &&
					squareStatus[j+1][i-1] == squareStatus[j+2][i-2] && 
					squareStatus[j+2][i-2] == squareStatus[j+3][i-3] &&
					squareStatus[j][i] != 0) {
						setWinner(j,i,j+1,i-1,j+2,i-2,j+3,i-3, 
						statsCounted);
						if(statsCounted) {
							statsCounted = false;
						}
					}	
				}
			}
		}
		
		// Horizontal runs start in columns 0 to 3, so j+3 stays within the seven columns.
		for(int i = 0; i < NUMROWS; i++) {
			for(int j = 0; j < NUMCOLS - 3; j++) {
				if(squareStatus[i][j] == squareStatus[i][j+1] &&
				squareStatus[i][j+1] == squareStatus[i][j+2] && 
				squareStatus[i][j+2] == squareStatus[i][j+3] &&
				squareStatus[i][j] != 0) {
					setWinner(i,j,i,j+1,i,j+2,i,j+3,statsCounted);
					if(statsCounted) {
						statsCounted = false;
					}
				}
			}
		}
		
		// A full top row means the whole board is full. It is a draw only if no win was found
		// earlier in this same check, so a last piece that makes four stays a win.
		for(int i = 0; i < NUMCOLS; i++) {
			// Row 0 is the top row, and a column's top cell fills last.
			if(squareStatus[0][i] != 0) {
				filledColumnCount++;
				if(filledColumnCount == NUMCOLS && statsCounted) {
					haveWinner = true;
					c4.winAlert(3);
					stats.increaseDraws();
					statsCounted = false;
					// A draw also ends a game, so the other colour begins the next one.
					redStarted = !redStarted;
					repaint();
				}
			}
		}
	}
	
	/**
	 * Takes the four cells of a line as (row, column) pairs. The highlight colour comes from
	 * redsTurn, while the alert and the stats use the status of the first cell.
	 */
	public void setWinner(int i, int j, int k, int l, int m, int n, int o, 
	int p, boolean statsCounted) {
		if(redsTurn) {
			squares[i][j].setWinnerRed();
			squares[k][l].setWinnerRed();
			squares[m][n].setWinnerRed();
			squares[o][p].setWinnerRed();
		}
		else {
			squares[i][j].setWinnerYellow();
			squares[k][l].setWinnerYellow();
			squares[m][n].setWinnerYellow();
			squares[o][p].setWinnerYellow();
		}
		haveWinner = true;
		c4.winAlert(squareStatus[i][j]);
		// 3 and 4 mark the winning red and yellow pieces
		if(statsCounted) {
			if(squareStatus[i][j] == 1) {
				stats.increaseRedWins();
				squareStatus[i][j] = 3;
				squareStatus[k][l] = 3;
				squareStatus[m][n] = 3;
				squareStatus[o][p] = 3;
			}
			if(squareStatus[i][j] == 2) {
				stats.increaseYellowWins();
				squareStatus[i][j] = 4;
				squareStatus[k][l] = 4;
				squareStatus[m][n] = 4;
				squareStatus[o][p] = 4;
			}
		}
		// Each call flips which colour begins the next game; restart reads redStarted to set the
		// first turn.
		if(redStarted) {
			redStarted = false;
		}
		else {
			redStarted = true;
		}
		repaint();
	}
	
	/**
	 * Clears all cells and turn state for a new game. endGamePlayRequired lets the caller skip the
	 * end sound.
	 */
	public void restart(boolean endGamePlayRequired) {
		for(int i = 0; i < NUMROWS; i++) {
			for(int j = 0; j < NUMCOLS; j++) {
				squareStatus[i][j] = 0;
				squares[i][j].setEmpty();
			}
		}
		
		try {
			if(c4.getSound() && soundFound && endGamePlayRequired) {
				endGamePlayer.start();
			}
		}
		catch(Exception e) {
			System.out.println("Problem with end of game sound");
		}
		
		// When redStarted is true, yellow moves first in the new game; otherwise red does.
		if(redStarted) {
			redsTurn = false;
		}
		else {
			redsTurn = true;
		}
		haveWinner = false;
		currentColumn = 0;
		c4.setGameStarted(false);
		startPlay();
		repaint();
	}
	
	public void resetStats() {
		stats.resetStats();
	}
	
	public void setStatNames(String s1, String s2) {
		stats.setNames(s1,s2);
	}
	
	public void setCurrentColumn(int column) {
		currentColumn = column;
	}
	
	public int getCurrentColumn() {
		return currentColumn;
	}
	
	/**
	 * Returns the live Square object, so callers can change what is drawn.
	 */
	public Square getSquare(int i, int j) {
		return squares[i][j];
	}
	
	public boolean isRedsTurn() {
		return redsTurn;
	}
	
	public void redsTurn() {
		redsTurn = true;
	}
	
	public void yellowsTurn() {
		redsTurn = false;
	}
	
	public Form getStats() {
		return stats.getStats();
	}
	
	public void startPlay() {
		canPlay = true;
	}
	
	public void stopPlay() {
		canPlay = false;
	}
	
	public boolean isWinner() {
		return haveWinner;
	}
	
	public Drop getDrop() {
		return drop;
	}
	
	/**
	 * Clears to white, then draws the grid one square height lower so the top band is left for the
	 * hovering piece.
	 */
	public void paint(Graphics g) {
		g.setColor(255,255,255);
		g.fillRect(0,0,getWidth(),getHeight());
		
		for(int i = 0; i < NUMROWS; i++) {
			for(int j = 0; j < NUMCOLS; j++) {
				g.drawImage(squares[i][j].getImage(), 
				j*SQUAREWIDTH+LEFTPADDING, i*SQUAREHEIGHT+(TOPPADDING + SQUAREHEIGHT), 
				Graphics.LEFT|Graphics.TOP);
			}
		}
		
		if(!haveWinner && canPlay) {
			if(!advGraphics) {
				if(redsTurn) {
						g.setColor(255,0,0);
				}
				else {
					g.setColor(255,255,0);
				}
				// The arc is inset by an eighth of a square and is three quarters of its size.
				// With 20-pixel squares that is an inset of 2 and a diameter of 10 + 5 = 15.
				g.fillArc(currentColumn*SQUAREWIDTH+(LEFTPADDING+(SQUAREWIDTH/8)), 
				TOPPADDING+(SQUAREHEIGHT/8),SQUAREWIDTH/2+SQUAREWIDTH/4, 
				SQUAREHEIGHT/2+SQUAREHEIGHT/4, 0, 360);
			}
			else {
				if(redsTurn) {
					g.drawImage(redPiece, SQUAREWIDTH*currentColumn+LEFTPADDING, 
					TOPPADDING, Graphics.LEFT|Graphics.TOP);
				}
				else {
					g.drawImage(yellowPiece, SQUAREWIDTH*currentColumn+LEFTPADDING, 
					TOPPADDING, Graphics.LEFT|Graphics.TOP);
				}
			}
		}
		
		g.setColor(0,0,0);
		
		// The turn text appears only after both player names are known and while no one has won.
		// Each side sees "Your turn" on its own colour's turn and the opponent's name otherwise.
		if(c4.getClientName() != null && c4.getServerName() != null && !haveWinner) {
			if(isRedsTurn()) {
				if(c4.isServer()) {
					g.drawString(c4.getClientName() + "'s turn", screenWidth/2, 
					screenHeight, Graphics.HCENTER|Graphics.BOTTOM);
				}
				else {
					g.drawString("Your turn", screenWidth/2, 
					screenHeight, Graphics.HCENTER|Graphics.BOTTOM);
				}
			}
			else {
				if(c4.isServer()) {
					g.drawString("Your turn", screenWidth/2, 
					screenHeight, Graphics.HCENTER|Graphics.BOTTOM);
				}
				else {
					g.drawString(c4.getServerName() + "'s turn", 
					screenWidth/2, screenHeight, Graphics.HCENTER|Graphics.BOTTOM);
				}
			}
		}
	}	
}
