/*
 * Runs one session of a numbered mini-game and handles its rounds, scoring and drawing. The
 * constructor loads images for the given puzzleKind and variant, then resetRound builds the first
 * round through setupChoices, setupPuzzle or setupGrid. update is called each frame: it moves the
 * state machine from COUNTDOWN to VIEW, INPUT and CHECK, and then back to the next round. When the
 * time runs out, submitAnswer scores the session and the state goes to RESULT and then FLASH.
 * After the state step, update hands off to updateChoosing, updateTimed or updateEditing by
 * puzzleKind, and paint draws to match through drawByKind. Fields such as values, answerOrder,
 * playerAnswers, operation and the grid arrays are reused, and each variant gives them its own
 * meaning.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

//----- Puzzle screen: rounds of the mini-games
public final class PuzzleScreen
{
/**
 * Selects how handleInput enters digits in variants 4 and 5. With 1, a digit key writes into the
 * cursor cell at once. With 2, the fire key first toggles an entry step, and only then does a
 * digit key write.
 */
public static int mode = 1;
/**
 * Eighteen entries, the same row count as the other per-game tables indexed by GameCore.gameIndex.
 */
public static final int[] puzzleKinds = { 0, 0, 2, 2, 3, 3, 2, 2, 2, 2, 0, 2, 0, 3, 2, 2, 3, 3 };
/**
 * Indexed by game and then difficulty, this is how many correct rounds earn a full score in
 * submitAnswer. Wrong rounds are measured against twice the value. For example, with 8, six
 * correct and two wrong give 6/8 - 2/16 = 0.625.
 */
public static final int[][] thresholdTimes = { {11, 8, 5}, {10, 8, 5}, {11, 10, 8}, {9, 12, 8}, {11, 9, 5}, {15, 7, 6}, {13, 25, 11}, {9, 4, 2}, {10, 6, 5}, {13, 13, 14}, {12, 17, 10}, {9, 9, 9}, {0, 0, 0}, {6, 3, 2}, {11, 12, 11}, {9, 11, 11}, {7, 5, 5}, {0, 0, 0} };
public static final int[] spriteIndexes = {0, 1, 0, 2, 0, 1, 3, 7, 9, 10, 3, 11, 0, 2, 12, 14, 4, 5};
public static final int[] bonusIndexes = {16, 17};
/**
 * Picks the hud icon in drawPrompt and the slot in GameCore.challengeResults for each game. All
 * entries fall in 0..3.
 */
public static final int[] iconIndexes = {1, 1, 2, 0, 1, 3, 0, 3, 2, 0, 0, 2, 0, 1, 2, 3, 3, 3};
public static String[] labels;
public static final int[][] boardValues = {
	{ 6, 9, 3, 10 },{ 1, 4, 13, 0 },{ 2, 14, 11, 8 },
	{ 15, 5, 16, 7 }
};
public static String[] hintTexts;
public static String[] menuTexts;
/**
 * Highest roundScore for each game and difficulty. submitAnswer replaces an entry only when a new
 * score is strictly larger, and it records the player name in bestPlayers at the same time.
 */
public static int[][] bestScores = new int[18][3];
public static String[][] bestPlayers = new String[18][3];
public static String[] rowNames;
/**
 * Training records, where lower is better, for each training index and difficulty. They start at
 * the largest int so that any first finished run becomes the record.
 */
public static int[][] bestTimes = {
	{ Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE },
	{ Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE }
};
public static String[][] bestNames = new String[2][3];
private GameCore game;
public static AnsImage puzzleImage;
public static AnsImage cachedImage;
public AnsImage solvedBanner;
public AnsImage cellImage;
public AnsImage[] numberImages;
public AnsImage overlay;
public AnsImage[] digitImages;
public AnsImage background;
public AnsImage titleImage;
public AnsImage hintImage;
public AnsImage answerImage;
public AnsImage[] sparkImages;
public AnsImage[] buttonImages;
public AnsImage arrowImage;
public AnsImage[] pieceImages;
/**
 * Base session length in update frames, indexed by puzzleKind. computeTimeLimit then scales it for
 * particular games.
 */
public static final int[] timeLimits = { 300, 300, 500, 500 };
public int state;
/**
 * Screen states. COUNTDOWN only opens the first round, VIEW shows what must be remembered or read,
 * and INPUT takes answers. CHECK flashes the verdict for one round, RESULT follows the end of the
 * session, and FLASH shows the final summary.
 */
public static final int VIEW = 0;
public static final int INPUT = 1;
public static final int CHECK = 2;
public static final int FLASH = 3;
public static final int COUNTDOWN = 4;
public static final int RESULT = 5;
public int puzzleKind;
public int variant;
public int frameDelay;
public int frameCounter;
public int correctCount;
public int wrongCount;
public int roundIndex;
public boolean lastAnswerCorrect;
/**
 * Count of digits typed into inputDigits in the current round, capped at its five slots by
 * appendDigit.
 */
public int inputLength;
public int stepsLeft;
/**
 * Session length in frames set by computeTimeLimit. stepsLeft counts down from it, and drawTimeBar
 * draws the ratio of the two.
 */
public int timeLeft;
public int tickCount;
public String[] inputDigits;
public String inputText;
/**
 * In training, INPUT frames add 50 to score instead of consuming time, so score is the time taken.
 * The first finished round also ends the session, because finishRound goes straight to
 * submitAnswer.
 */
public static boolean trainingMode;
public boolean needsRedraw = true;
public boolean redrawBoard = true;
/**
 * Both are set in the constructor from the background size. boardY is the height of the play area
 * above the answer strip. boardX holds the vertical centre of that area, and drawPieces and
 * drawKindScreen use it as a y coordinate.
 */
public static int boardX;
public static int boardY;
public int score;
public int roundScore;
public int penalty;
public int answerChoice;
public boolean newBest;
public int remainingPoints;
public int accuracy;
public boolean wasCorrect;
public int streak;
public int streakBonus;
public static String[] difficultyNames;
public static String[] answerNames;
public static final int[] colors = {5092863, 5111643, 16731767, 16773437};
public static int[] pieceColors;
/**
 * Per variant, this holds the sequence to repeat, the kinds sorted by count, a number series, or
 * the add/remove steps in variant 12. In variant 12, playerAnswers holds the matching amounts.
 */
public int[] answerOrder;
public int[] playerAnswers;
public AnsImage[] pieceSprites;
public AnsImage[] optionSprites;
public AnsImage[] choiceSprites;
public AnsImage[] numberSprites;
public int timePerStep;
public int selectedIndex;
public int lastChoice = -1;
public int choiceCount;
public static final String[] operatorSymbols = {
	"+", "-", "*", "/"
};
public int maxValue;
/**
 * Its layout depends on the variant. Variant 0 keeps two operands, variant 2 keeps symbol kinds,
 * and variant 3 keeps fixed-point (x, y) vertex pairs. Variants 9 and 10 pack six ints per object,
 * and variant 7 keeps the single answer.
 */
public int[] values;
public int operation;
public int answer;
public int expectedAnswer;
public int highlightColor;
public int penaltyAccum;
public int timeLimit2;
public String expression;
public int gridHeight;
public int lastAnswer = -1;
public int subMode;
public boolean placing;
/**
 * Last move made by stepPlacement: 0 is left, 2 is right and 3 is down. It stops the ladder walk
 * from stepping straight back along the rung it came from.
 */
public static int lastDirection = -1;
public int gridWidth = 3;
public int cellSize = 20;
public AnsImage blockImage;
/**
 * gridCells holds the target, gridValues holds the player's current board, and gridLocks holds
 * per-cell flags (2 means fixed or matched). isSolved compares gridCells with gridValues cell by
 * cell, except in variant 5.
 */
public int[] gridCells;
public int[] gridValues;
public int[] gridLocks;
public int cursorX;
public int cursorY;
private int lastCursor;
public static int[] rowSums;
public static int[] colSums;
public static String savedImageData;

public PuzzleScreen(GameCore game, int puzzleKind, int variant)
{
	this.game = game;
	MainCanvas.dispatchAction(4, 4);
	GameCore.glyphSpacing = 4;
	GameCore.random = new Random();
	this.puzzleKind = puzzleKind;
	this.variant = variant;
	buttonImages = (new AnsImage[] {
		new AnsImage(Main.loadResource(65547))
	});
	titleImage = new AnsImage(Main.loadResource(65611));
	cellImage = new AnsImage(Main.loadResource(65603));
	overlay = new AnsImage(Main.loadResource(65557));
	hintImage = new AnsImage(Main.loadResource(65594));
	solvedBanner = new AnsImage(Main.loadResource(65612));
	// sparkImages[0] is the marker for a correct answer and sparkImages[1] the one for a wrong
	// answer, as paint chooses in the CHECK state.
	sparkImages = (new AnsImage(Main.loadResource(65556))).split(2);
	switch(puzzleKind)
	{
	case 0:
		answerImage = new AnsImage(Main.loadResource(65587));
		switch(variant)
		{
		case 0:
			background = new AnsImage(Main.loadResource(65588));
			fontColorsShuffle();
			break;

		case 1:
		{
			background = new AnsImage(Main.loadResource(65588));
			// GameCore.counter % 3 picks one of three paired sprite sheets. optionSprites and
			// pieceSprites come from matching sheets, so index k is the same symbol in both.
			if(GameCore.counter % 3 == 0)
			{
				optionSprites = (new AnsImage(Main.loadResource(65595))).split(4);
				pieceSprites = (new AnsImage(Main.loadResource(65598))).split(4);
			} else
			if(GameCore.counter % 3 == 1)
			{
				optionSprites = (new AnsImage(Main.loadResource(65597))).split(4);
				pieceSprites = (new AnsImage(Main.loadResource(65600))).split(4);
			} else
			{
				optionSprites = (new AnsImage(Main.loadResource(65596))).split(4);
				pieceSprites = (new AnsImage(Main.loadResource(65599))).split(4);
			}
			// Shuffles by swapping each slot with a random one. Both arrays take the same swap, so
			// the option at index k still matches the piece at k after shuffling.
			for(int k = 0; k < 4; k++)
			{
				int other = GameCore.randomInt(4);
				AnsImage option = optionSprites[k];
				AnsImage piece = pieceSprites[k];
				optionSprites[k] = optionSprites[other];
				pieceSprites[k] = pieceSprites[other];
				optionSprites[other] = option;
				pieceSprites[other] = piece;
			}

			choiceSprites = pieceSprites;
			break;
		}

		case 3:
		{
			optionSprites = (new AnsImage(Main.loadResource(65597))).split(4);
			pieceSprites = (new AnsImage(Main.loadResource(65600))).split(4);
			choiceSprites = pieceSprites;

			background = new AnsImage(Main.loadResource(65589));
			break;
		}

		default:
			break;
		}
		break;

	case 2:
		switch(variant)
		{
		case 0:
		case 7:
			background = new AnsImage(Main.loadResource(65545));
			break;

		case 2:
			background = new AnsImage(Main.loadResource(65552));
			pieceSprites = (new AnsImage(Main.loadResource(65599))).split(4);
			optionSprites = (new AnsImage(Main.loadResource(65596))).split(4);
			break;

		case 3:
			background = new AnsImage(Main.loadResource(65608));
			pieceSprites = (new AnsImage[] {
				new AnsImage(Main.loadResource(65607))
			});
			break;

		case 9:
			background = new AnsImage(Main.loadResource(65585));
			break;

		case 10:
			background = new AnsImage(Main.loadResource(65536));
			pieceSprites = (new AnsImage(Main.loadResource(65602))).split(6);
			break;

		case 11:
			background = new AnsImage(Main.loadResource(65546));
			break;

		case 12:
			background = new AnsImage(Main.loadResource(65560));
			pieceImages = (new AnsImage(Main.loadResource(65564))).split(2);
			arrowImage = new AnsImage(Main.loadResource(65559));
			break;

		case 14:
			background = new AnsImage(Main.loadResource(65605));
			pieceSprites = (new AnsImage(Main.loadResource(65604))).split(1);
			break;

		default:
			break;
		}
		break;

	case 3:
		switch(variant)
		{
		case 0:
			background = new AnsImage(Main.loadResource(65593));
			break;

		case 1:
			background = new AnsImage(Main.loadResource(65563));
			// A pending image is restored here. On success it becomes both puzzleImage and
			// cachedImage and the pending data is dropped. On failure everything is cleared and an
			// error dialog is shown. Either way the view is reset to the playing state.
			if(savedImageData != null)
			{
				puzzleImage = null;
				cachedImage = null;
				byte[] data = MainCanvas.loadBytes(savedImageData);
				boolean loadFailed = false;
				if(data != null)
				{
					puzzleImage = new AnsImage(data, 150, 150);
					savedImageData = null;
					cachedImage = puzzleImage;
				} else
				{
					cachedImage = null;
					loadFailed = true;
				}
				GameCore.resetView();
				GameCore.screenState = GameCore.PLAYING;
				if(loadFailed)
				{
					savedImageData = null;
					GameCore.errorFlag = true;
					GameCore.showDialog(GameCore.createDialog("", GameCore.strings[254], null, null, 3), false);
				}
			}
			// A restored image, if there is one, becomes the sliding-puzzle picture. Otherwise a
			// resource image is used. drawGrid cuts it into gridWidth-by-gridWidth tiles.
			if(cachedImage != null)
				blockImage = cachedImage;
			else
			blockImage = new AnsImage(Main.loadResource(65592));
			choiceSprites = (new AnsImage(Main.loadResource(65601))).split(4);
			break;

		case 2:
		{
			background = new AnsImage(Main.loadResource(65588));
			// Eight face images for the pairs game. Indices 0..3 come from the first sheet and
			// 4..7 from the second, which matches the kinds 0..7 that setupGrid deals.
			digitImages = new AnsImage[8];
			AnsImage lowDigits[] = (new AnsImage(Main.loadResource(65599))).split(4);
			for(int i = 0; i < lowDigits.length; i++)
				digitImages[i] = lowDigits[i];

			AnsImage highDigits[] = (new AnsImage(Main.loadResource(65600))).split(4);
			for(int i = 0; i < highDigits.length; i++)
				digitImages[i + 4] = highDigits[i];

			break;
		}

		case 4:
		case 5:
			if(!trainingMode)
				background = new AnsImage(Main.loadResource(65563));
			break;

		default:
			break;
		}
		break;

	default:
		break;
	}
	// The answer strip takes the 56 pixels under the background, so boardY is the rest of it.
	// boardX is 81 (the background's top) plus half that height. For example, a background 176
	// pixels high gives boardY 120 and boardX 141.
	if(background != null)
		boardY = background.height - 56;
	else
	boardY = 320 - GameCore.frameImage.height;
	boardX = 81 + (boardY >> 1);
	// Must come last, because the round setup reads background, the sprite arrays and boardY,
	// which are assigned above.
	resetRound();
}

/**
 * Builds pieceColors as a random permutation of the four entries of colors, by swapping each slot
 * with a random one. The colour-sequence variant 0 draws its pads and cells with it.
 */
private void fontColorsShuffle()
{
	pieceColors = new int[4];
	for(int k = 0; k < 4; k++)
		pieceColors[k] = colors[k];

	for(int l = 0; l < 4; l++)
	{
		int i = GameCore.randomInt(4);
		int j = pieceColors[l];
		pieceColors[l] = pieceColors[i];
		pieceColors[i] = j;
	}

}

/**
 * Rebuilds inputText from the digits stored before this frame, so a digit added now appears in
 * inputText only on the next call. Key codes 48..57 are the characters '0'..'9'. Each accepted
 * digit zeroes frameCounter, which updateTimed relies on to time the end of a wrong entry.
 */
private void appendDigit()
{
	inputText = "";
	for(int i = 0; i < inputLength; i++)
		inputText = (new StringBuffer()).append(inputText).append(inputDigits[i]).toString();

	if(GameCore.keyCode > 47 && GameCore.keyCode < 58 && inputLength < inputDigits.length)
	{
		frameCounter = 0;
		int j = GameCore.keyCode - 48;
		GameCore.clearKeys();
		inputDigits[Math.min(inputDigits.length, inputLength)] = (new StringBuffer()).append("").append(j).toString();
		if(inputLength < inputDigits.length)
			inputLength++;
	}
}

/**
 * Clears the typed number to five empty slots, which caps answers at five digits.
 */
private void resetInput()
{
	inputLength = 0;
	inputText = "";
	inputDigits = new String[5];
	for(int i = 0; i < inputDigits.length; i++)
		inputDigits[i] = "";

}

/**
 * Builds a new round for the current roundIndex and leaves it in VIEW. Round 0 starts in COUNTDOWN
 * instead, so the countdown plays once per session. Both redraw flags are set so that the next
 * paint clears the screen.
 */
private void resetRound()
{
	GameCore.clearKeys();
	frameCounter = 0;
	switch(puzzleKind)
	{
	default:
		break;

	case 0:
		setupChoices();
		break;

	case 2:
		setupPuzzle();
		break;

	case 3:
		setupGrid();
		break;
	}
	state = VIEW;
	if(roundIndex == 0)
		state = COUNTDOWN;
	needsRedraw = true;
	redrawBoard = true;
}

/**
 * Draws the title centred at x 120 and adds the game's hud icon only while GameCore is in the
 * playing state.
 */
public static void drawPrompt(Graphics graphics, String s)
{
	AnsImage icon = GameCore.hud.icons[iconIndexes[GameCore.gameIndex]];
	Main.drawText(1, graphics, s, 120, GameCore.layoutY(11), 17);
	if(GameCore.screenState == GameCore.PLAYING)
		icon.draw(graphics, 6, 6);
}

/**
 * Starts from the base length for puzzleKind and scales it for particular games and difficulties.
 * For a base of 500, game 4 gets 3000 frames at difficulty 2 and 1000 otherwise. stepsLeft starts
 * equal to it, so the time bar begins full.
 */
private void computeTimeLimit()
{
	penalty = 0;
	timeLeft = timeLimits[puzzleKind];
	switch(GameCore.gameIndex)
	{
	case 4:
		if(GameCore.difficulty == 2)
			timeLeft *= 6;
		else
		timeLeft *= 2;
		break;

	case 5:
		timeLeft *= 2;
		break;

	case 7:
		if(GameCore.difficulty == 2)
			timeLeft *= 2;
		break;

	case 6:
		if(GameCore.difficulty == 0)
			timeLeft /= 2;
		break;

	case 13:
		if(GameCore.difficulty == 2)
			timeLeft *= 6;
		else
		timeLeft *= 4;
		break;

	case 14:
		timeLeft /= 2;
		break;

	case 16:
		if(GameCore.difficulty == 2)
			timeLeft *= 6;
		else
		timeLeft *= 2;
		break;
	}
	stepsLeft = timeLeft;
}

/**
 * Runs once per INPUT frame. The session ends through submitAnswer on the frame that stepsLeft
 * reaches exactly zero.
 */
private void tickStep()
{
	stepsLeft--;
	if(stepsLeft == 0)
		submitAnswer();
}

/**
 * Ends one round. Each puzzle kind grades with its own check (kinds without one count as correct)
 * and enters CHECK, where update counts the result and starts the next round. A wrong answer also
 * vibrates for 400 ms.
 */
private void finishRound()
{
	GameCore.clearKeys();
	frameCounter = 0;
	if(trainingMode)
	{
		submitAnswer();
		return;
	}
	switch(puzzleKind)
	{
	default:
		lastAnswerCorrect = true;
		state = CHECK;
		break;

	case 0:
		lastAnswerCorrect = allMatch();
		state = CHECK;
		break;

	case 3:
		lastAnswerCorrect = isSolved();
		state = CHECK;
		needsRedraw = true;
		redrawBoard = true;
		break;

	case 2:
		lastAnswerCorrect = isAnswerReached();
		state = CHECK;
		break;
	}
	if(lastAnswerCorrect)
		MainCanvas.dispatchAction(3, 4);
	else
	{
		MainCanvas.dispatchAction(3, 5);
		MainCanvas.vibrate(400);
	}
}

/**
 * Scores the whole session in 8-bit fixed point, where 256 stands for a full score. For example,
 * with a threshold of 8, six correct and two wrong rounds give 192 - 32 = 160, which yields
 * roundScore 625 and accuracy 62. In training, it only checks the time record and moves on to the
 * summary.
 */
private void submitAnswer()
{
	GameCore.clearKeys();
	if(!trainingMode)
	{
		remainingPoints = GameCore.fixedDiv(correctCount << 8, thresholdTimes[GameCore.gameIndex][GameCore.difficulty] << 8);
		int wrongPoints = GameCore.fixedDiv(wrongCount << 8, thresholdTimes[GameCore.gameIndex][GameCore.difficulty] * 2 << 8);
		remainingPoints -= wrongPoints;
		// penalty is a percentage, so a penalty of 25 removes 64, a quarter of a full score. The
		// result is floored at zero but not capped above here.
		int penaltyPoints = 256 * penalty / 100;
		remainingPoints -= penaltyPoints;
		remainingPoints = Math.max(0, remainingPoints);
		roundScore = GameCore.fixedMul(remainingPoints, 256000) >> 8;
		accuracy = GameCore.fixedMul(remainingPoints, 25600) >> 8;
	}
	if(accuracy < 50 && !trainingMode)
		MainCanvas.dispatchAction(3, 1);
	else
		MainCanvas.dispatchAction(3, 6);
	if(!GameCore.challengeMode)
	{
		if(trainingMode)
		{
			// Lower is better for training times, so only a strictly smaller score becomes the new
			// record.
			if(score < bestTimes[GameCore.trainingIndex][GameCore.difficulty])
			{
				newBest = true;
				bestTimes[GameCore.trainingIndex][GameCore.difficulty] = score;
				bestNames[GameCore.trainingIndex][GameCore.difficulty] = GameCore.profile.name;
			}
			nextRound();
		} else
		{
			// Grades the session: 80 or more gives answerChoice 2 and unlocks the next difficulty
			// once (outside demo mode), 50 gives 1 and 20 gives 0. Below 20 gives -1, and then the
			// summary shows no grade.
			if(accuracy >= 80)
			{
				if(GameCore.difficulty < 2 && !Main.isDemoMode() && !GameCore.profile.unlocked[GameCore.gameIndex][GameCore.difficulty + 1])
				{
					GameCore.newUnlock = GameCore.difficulty + 1;
					GameCore.profile.unlocked[GameCore.gameIndex][GameCore.difficulty + 1] = true;
				}
				answerChoice = 2;
			} else
			if(accuracy >= 50)
				answerChoice = 1;
			else
			if(accuracy >= 20)
				answerChoice = 0;
			else
				answerChoice = -1;
			if(roundScore > bestScores[GameCore.gameIndex][GameCore.difficulty])
			{
				newBest = true;
				bestScores[GameCore.gameIndex][GameCore.difficulty] = roundScore;
				bestPlayers[GameCore.gameIndex][GameCore.difficulty] = GameCore.profile.name;
			}
			GameCore.profile.recordResult(GameCore.gameIndex, answerChoice);
			state = RESULT;
		}
	} else
	if(GameCore.challengeMode)
	{
		GameCore.totalScore += roundScore;
		GameCore.challengeResults[iconIndexes[GameCore.gameIndex]] = Math.min(100, accuracy);
		if(GameCore.challengeRound == GameCore.challengeGames.length - 1)
			GameCore.profile.saveChallenge(GameCore.challengeResults);
		state = RESULT;
	}
	frameCounter = 0;
}

/**
 * Called from the COUNTDOWN branch of update when tickCount reaches 50. It starts the clock and
 * moves to VIEW.
 */
public final void start()
{
	computeTimeLimit();
	frameDelay = 4;
	state = VIEW;
	needsRedraw = true;
	redrawBoard = true;
}

/**
 * Advances one frame: first the session-level state machine, then the input and animation logic of
 * the current puzzle kind. Because the second part runs in the same frame, a state set by the
 * first switch is acted on at once. Any state change here must also suit the kind-specific
 * updaters.
 */
public final void update()
{
	tickCount++;
	frameDelay = 4;
	// Two debug keys: one ends the session now, the other sets 40 correct rounds and then ends it.
	if(GameCore.cheatsEnabled)
	{
		if(GameCore.isPressed(4096))
		{
			GameCore.clearKeys();
			submitAnswer();
		} else
		if(GameCore.isPressed(16384))
		{
			GameCore.clearKeys();
			correctCount = 40;
			submitAnswer();
		}
	}
	switch(state)
	{
	case CHECK:
		needsRedraw = true;
		redrawBoard = true;
		frameCounter++;
		boolean advance = false;
		// For game 15, the verdict stays up until stepPlacement, called by updateTimed during
		// CHECK, has walked the cursor to the last grid row. Every other game waits 20 frames.
		if(GameCore.gameIndex == 15)
		{
			if(cursorY == gridHeight - 1)
				advance = true;
		} else
		if(frameCounter > 20)
			advance = true;
		if(advance)
		{
			frameCounter = 0;
			GameCore.clearKeys();
			// Consecutive correct rounds add an increasing bonus. The first correct round adds
			// nothing, the second adds 10, the third 11, and so on. Any wrong round resets the
			// next bonus to 10.
			if(wasCorrect && lastAnswerCorrect)
			{
				streak += streakBonus;
				streakBonus++;
			} else
			{
				streakBonus = 10;
			}
			wasCorrect = lastAnswerCorrect;
			if(lastAnswerCorrect)
				correctCount++;
			else
				wrongCount++;
			roundIndex++;
			resetRound();
		}
		break;

	case INPUT:
		if(!trainingMode)
			tickStep();
		else
			score += 50;
		break;

	case FLASH:
		frameDelay = 2;
		frameCounter++;
		break;

	case COUNTDOWN:
		frameDelay = 8;
		// tickCount is incremented at the top of update and nothing in this class resets it, so
		// the countdown ends on the 50th update since construction.
		if(tickCount == 50)
			start();
		// Games 16 and 17 are not repainted in full during the countdown and result states. For
		// these two games, paint draws a white disc behind the CHECK marker.
		if(GameCore.gameIndex != 16 && GameCore.gameIndex != 17)
		{
			needsRedraw = true;
			redrawBoard = true;
		}
		GameCore.stepAnimation(3);
		GameCore.tick();
		break;

	case RESULT:
		frameCounter++;
		frameDelay = 0;
		// The RESULT screen stays for 40 frames before the summary is shown.
		if(frameCounter >= 40)
		{
			frameCounter = 0;
			GameCore.clearKeys();
			nextRound();
		}
		if(GameCore.gameIndex != 16 && GameCore.gameIndex != 17)
		{
			redrawBoard = true;
			needsRedraw = true;
		}
		break;

	default:
		break;
	}
	switch(puzzleKind)
	{
	default:
		break;

	case 0:
		updateChoosing();
		break;

	case 3:
		updateEditing();
		break;

	case 2:
		updateTimed();
		break;
	}
}

/**
 * Switches to the FLASH summary rather than starting another round. It drops the background and
 * loads the images that the summary draws.
 */
private void nextRound()
{
	state = FLASH;
	GameCore.endGame();
	background = null;
	numberImages = (new AnsImage(Main.loadResource(65565))).split(3);
	numberSprites = (new AnsImage(Main.loadResource(65609))).split(2);
}

/**
 * Bar width is stepsLeft/timeLeft of 200 pixels. For example, 150 of 300 frames left draws 100
 * pixels.
 */
private void drawTimeBar(Graphics graphics)
{
	titleImage.drawPlain(graphics, 0, 320 - titleImage.height);
	graphics.setColor(3234130);
	graphics.fillRect(27, 294, GameCore.fixedMul(GameCore.fixedDiv(stepsLeft << 8, timeLeft << 8), 200 << 8) >> 8, 8);
}

private void drawByKind(Graphics graphics)
{
	switch(puzzleKind)
	{
	default:
		break;

	case 0:
		drawChoiceScreen(graphics);
		break;

	case 3:
		drawPuzzleScreen(graphics);
		break;

	case 2:
		drawKindScreen(graphics);
		break;
	}
}

/**
 * Training summary: two text lines around the elapsed score time, centred on the screen.
 */
private void drawResult(Graphics g)
{
	int y = 180 - Main.lineAdvance[3] - 10;
	Main.drawText(0, g, GameCore.strings[190], 120, y, 3);
	y += Main.lineAdvance[3] + 10;
	Main.drawText(3, g, GameCore.formatTime(score, true, true), 120, y, 3);
	y += Main.lineAdvance[3] + 10;
	Main.drawText(0, g, GameCore.strings[191], 120, y, 3);
}

/**
 * A full clear happens only when both redraw flags are set. The frame is always drawn. Outside
 * FLASH, the background, the time bar (not in training) and the round label are drawn. The title
 * is the game name, or the training row in training. In FLASH, it shows the challenge round or the
 * summary text instead.
 */
public final void paint(Graphics g)
{
	if(needsRedraw && redrawBoard)
	{
		g.setClip(0, 0, 240, 320);
		GameCore.drawBackground(g);
	}
	GameCore.frameImage.drawPlain(g, 0, 0);
	if(state != FLASH)
	{
		if(background != null && needsRedraw && redrawBoard)
			background.draw(g, 240 - background.width >> 1, 81);
		if(!trainingMode)
			drawTimeBar(g);
		hintImage.drawPlain(g, 240 - hintImage.width >> 1, 44);
		String s = (new StringBuffer()).append(difficultyNames[GameCore.difficulty]).append(" - ").append(GameCore.strings[192]).append(" ").append(roundIndex + 1).toString();
		if(trainingMode)
			s = GameCore.formatTime(score, true, true);
		Main.drawText(0, g, s, 120, 44 + (hintImage.height >> 1) - 2, 3);
	}
	String title = labels[GameCore.gameIndex];
	if(trainingMode)
		title = rowNames[GameCore.trainingIndex];
	if(state == FLASH)
		if(GameCore.challengeMode)
			title = GameCore.format(212, new String[] {
				(new StringBuffer()).append("").append(GameCore.challengeRound + 1).toString()
			});
		else
			title = GameCore.strings[193];
	drawPrompt(g, title);
	switch(state)
	{
	default:
		break;

	case VIEW:
	{
		drawByKind(g);
		break;
	}

	case INPUT:
	case CHECK:
	case RESULT:
		drawByKind(g);
		if(state == CHECK)
		{
			int i = 0;
			if(!lastAnswerCorrect)
				i = 1;
			int j = 240 - sparkImages[i].width >> 1;
			int k = 320 - sparkImages[i].height >> 1;
			if(GameCore.gameIndex == 16 || GameCore.gameIndex == 17)
			{
				g.setColor(0xffffff);
				g.fillArc(j, k, sparkImages[i].height, sparkImages[i].height, 0, 360);
			}
			// Blinks the verdict marker: it is drawn on three frames out of six.
			if(frameCounter % 6 < 3)
				sparkImages[i].draw(g, j, k);
		}
		else
		if(state == RESULT)
		{
			// Shakes the result banner by a random offset in each frame, except in games 16 and
			// 17, which are not fully repainted.
			int shakeX = GameCore.randomSigned(3);
			int shakeY = GameCore.randomSigned(3);
			if(GameCore.gameIndex == 16 || GameCore.gameIndex == 17)
			{
				shakeX = 0;
				shakeY = 0;
			}
			solvedBanner.draw(g, (240 - solvedBanner.width >> 1) + shakeX, (320 - solvedBanner.height >> 1) + shakeY);
			// Draws the text at four one-pixel offsets in font 0 and then once on top in font 2,
			// which gives an outlined look.
			Main.drawText(0, g, GameCore.strings[223], 120, 170, 3);
			Main.drawText(0, g, GameCore.strings[223], 121, 170, 3);
			Main.drawText(0, g, GameCore.strings[223], 120, 171, 3);
			Main.drawText(0, g, GameCore.strings[223], 120, 169, 3);
			Main.drawText(0, g, GameCore.strings[223], 119, 170, 3);
			Main.drawText(2, g, GameCore.strings[223], 120, 170, 3);
		}
		break;

	case FLASH:
	{
		GameCore.drawPanel(g, 7, 50, 226, 260, false);
		if(trainingMode)
		{
			drawResult(g);
			return;
		}
		// The grade image and name are shown only outside challenges and when submitAnswer gave a
		// grade (answerChoice 0..2).
		boolean graded = !GameCore.challengeMode && answerChoice >= 0;
		int titleY = 50 + Main.lineAdvance[0];
		String verdict;
		if(newBest && !GameCore.challengeMode)
			verdict = GameCore.strings[194];
		else
		if(accuracy >= 100)
			verdict = GameCore.strings[195];
		else
		if(accuracy >= 80)
			verdict = GameCore.strings[196];
		else
		if(accuracy >= 50)
			verdict = GameCore.strings[197];
		else
			verdict = GameCore.strings[198];
		g.setColor(0xffffff);
		g.fillRect(11, 54, 10, 10);
		cellImage.draw(g, 17, titleY - (cellImage.height >> 1) + 4);
		Main.drawText(0, g, verdict, 120, titleY, 17);
		int nextY = titleY + Main.lineAdvance[0];
		int y = nextY + (Main.lineAdvance[0] >> 1);
		if(!graded)
			y += numberImages[0].height >> 1;
		Main.measureText(3, (new StringBuffer()).append("").append(roundScore).toString());
		numberSprites[0].draw(g, (240 - numberSprites[0].width >> 1) - 0, y);
		// A fill image is revealed upward from inside the score sprite. Its full height is
		// remainingPoints times (sprite height - 34). The reveal grows over 40 frames, since 10240
		// is 40 in 8.8 form, so at frame 20 half of the full height shows.
		int fillRange = GameCore.fixedMul(remainingPoints, numberSprites[0].height - 34 << 8);
		// fill height grows with the frame counter until frame 40
		int fillHeight = GameCore.fixedMul(GameCore.fixedDiv(Math.min(40, frameCounter) << 8, 10240), fillRange) >> 8;
		g.setClip(0, y + numberSprites[0].height - fillHeight - 17, 240, fillHeight);
		numberSprites[1].draw(g, (240 - numberSprites[0].width >> 1) - 0, y);
		g.setClip(0, 0, 240, 320);
		Main.drawText(3, g, (new StringBuffer()).append(roundScore).append("").toString(), 120, y + (numberSprites[0].height >> 1), 3);
		y += Main.lineAdvance[0] + numberSprites[1].height;
		g.setColor(0xe0e0e0);
		int boxHeight = Main.lineAdvance[0] * 3;
		//Score box
		g.fillRect(12, y, 216, boxHeight);
		g.setColor(0xffffff);
		g.fillRect(12, y + 1, 216, 1);
		g.fillRect(12, (y + boxHeight) - 2, 216, 1);
		y += Main.lineAdvance[0] >> 1;
		Main.drawText(0, g, GameCore.format(199, new String[] {
			(new StringBuffer()).append("").append(correctCount).toString()
		}), 120, y, 17);
		String wrongText = GameCore.format(200, new String[] {
			(new StringBuffer()).append("").append(wrongCount).toString()
		});
		y += Main.lineAdvance[0];
		Main.drawText(0, g, wrongText, 120, y, 17);
		y += Main.lineAdvance[0];
		y += Main.lineAdvance[0];
		if(graded)
		{
			numberImages[answerChoice].draw(g, 240 - numberImages[0].width >> 1, y);
			y += (Main.lineAdvance[0] >> 1) + numberImages[0].height;
			Main.drawText(0, g, GameCore.format(201, new String[] {
				answerNames[answerChoice]
			}), 120, y, 17);
		}
		break;
	}

	case COUNTDOWN:
	{
		// Shows 3 for tickCount 0..15, 2 for 16..31, and 1 from 32 until start runs at 50.
		int l = Math.max(1, 3 - tickCount / 16);
		GameCore.hud.draw(g, 0, 0);
		buttonImages[0].drawPlain(g, 10, 67);
		Main.drawText(3, g, (new StringBuffer()).append("").append(l).toString(), 77, 112, 3);
		break;
	}
	}
}

/**
 * The border is drawn one pixel outside the fill, so the framed box covers x-1..x+w and y-1..y+h.
 */
public static void drawFramedRect(Graphics g, int x, int y, int w, int h, int color, int border)
{
	g.setColor(border);
	g.drawRect(x - 1, y - 1, w + 1, h + 1);
	g.setColor(color);
	g.fillRect(x, y, w, h);
}

/**
 * Reports whether any two entries are equal. An all-zero array of length two or more returns true,
 * which makes setupChoices generate its kinds at least once.
 */
private static boolean hasDuplicate(int counts[])
{
	for(int i = 0; i < counts.length; i++)
	{
		for(int j = 0; j < counts.length; j++)
		{
			if(j != i && counts[i] == counts[j])
				return true;
		}
	}
	return false;
}

/**
 * Builds a sequence for the player to repeat. Each element is shown for timePerStep frames, which
 * is 18 in round 0 and falls to 6. Difficulty 0 uses sequences of 2..4 elements, difficulty 1 uses
 * 3..5 with at least 14 frames each, and difficulty 2 uses 4..6 with at least 10 frames each. For
 * example, difficulty 0 round 6 gives a length of 4.
 */
private void setupChoices()
{
	selectedIndex = -1;
	timePerStep = 20 - Math.min(14, roundIndex + 2);
	int sequenceLength = 2;
	choiceCount = 4;
	switch(GameCore.difficulty)
	{
	default:
		break;

	case 0:
	{
		int i = 2 + roundIndex / 3;
		if(roundIndex > 2)
			i = Math.max(i, 3);
		sequenceLength = Math.min(4, i);
		break;
	}

	case 1:
	{
		timePerStep = Math.max(14, timePerStep);
		int j = 3 + roundIndex / 3;
		sequenceLength = Math.min(5, j);
		break;
	}

	case 2:
	{
		int k = 4 + roundIndex / 2;
		timePerStep -= roundIndex;
		timePerStep = Math.max(10, timePerStep);
		sequenceLength = Math.min(6, k);
		break;
	}
	}
	answerOrder = new int[sequenceLength];
	frameCounter = 0;
	// Variant 3 counts kinds instead. It deals 8, 16 or 24 symbols of 3 or 4 kinds and retries
	// until each kind occurs a different number of times. It then bubble-sorts the kinds by
	// descending count, moving answerOrder along with counts. For example, counts {2,5,1} give
	// answerOrder {1,0,2}.
	if(variant == 3)
	{
		selectedIndex = 0;
		int l = 3;
		if(GameCore.difficulty == 2)
			l = 4;
		choiceCount = l;
		answerOrder = new int[l];
		values = new int[8 + 8 * GameCore.difficulty];
		int counts[] = new int[l];
		// regenerate until every kind appears a different number of times
		while(hasDuplicate(counts))
		{
			counts = new int[l];
			for(int i = 0; i < values.length; i++)
				values[i] = GameCore.randomInt(l);

			for(int i = 0; i < values.length; i++)
				counts[values[i]]++;

		}

		for(int i = 0; i < l; i++)
			answerOrder[i] = i;

		boolean sorted;
		int i;
		do
		{
			sorted = true;
			i = 1;
			while(i < counts.length)
			{
				if(counts[i] > counts[i - 1])
				{
					int count = counts[i - 1];
					counts[i - 1] = counts[i];
					counts[i] = count;
					int kind = answerOrder[i - 1];
					answerOrder[i - 1] = answerOrder[i];
					answerOrder[i] = kind;
					sorted = false;
				}
				i++;
			}
		} while(!sorted);
	} else
	{
		if(GameCore.difficulty == 0)
			choiceCount = 3;
		for(int i = 0; i < answerOrder.length; i++)
		{
			answerOrder[i] = GameCore.randomInt(choiceCount);
			// Decrementing i retries the same slot, so no two neighbouring elements are equal.
			if(i > 0 && answerOrder[i] == answerOrder[i - 1])
				i--;
		}

	}
	playerAnswers = new int[answerOrder.length];
	// -1 marks an entry the player has not made yet, which drawRow leaves blank.
	for(int i = 0; i < answerOrder.length; i++)
		playerAnswers[i] = -1;

}

/**
 * Moves to the next shown element every timePerStep frames. After the last one it switches to
 * INPUT with the answer index back at 0. Variant 12 also uses it for its steps.
 */
private void advanceTimer()
{
	frameCounter++;
	if(frameCounter == timePerStep)
	{
		frameCounter = 0;
		selectedIndex++;
		if(selectedIndex == answerOrder.length)
		{
			selectedIndex = 0;
			GameCore.clearKeys();
			state = INPUT;
		}
	}
}

private void updateChoosing()
{
	switch(state)
	{
	default:
		break;

	case VIEW:
		advanceTimer();
		return;

	case INPUT:
	{
		boolean mistake = false;
		// Checks only the entries made so far, so the first wrong entry ends the round without
		// waiting for the rest.
		for(int i = 0; i < selectedIndex; i++)
			if(playerAnswers[i] != answerOrder[i])
				mistake = true;

		if(allMatch())
		{
			selectedIndex = playerAnswers.length;
			finishRound();
			return;
		}
		if(selectedIndex == playerAnswers.length || mistake)
		{
			frameCounter++;
			if(frameCounter > 0)
			{
				frameCounter = 0;
				finishRound();
				return;
			}
		} else
		{
			int choice = -1;
			// Direction bits map to the pad layout drawn in drawChoiceScreen: 1 is the top pad
			// (choice 1), 2 the bottom pad (choice 3, only with four choices), 4 the left pad
			// (choice 0) and 8 the right pad (choice 2).
			if(GameCore.isPressed(1))
				choice = 1;
			else
			if(GameCore.isPressed(2) && choiceCount > 3)
				choice = 3;
			else
			if(GameCore.isPressed(4))
				choice = 0;
			else
			if(GameCore.isPressed(8))
				choice = 2;
			if(choice != -1)
			{
				// lastChoice hides the pressed pad for one paint as feedback. drawChoiceScreen
				// resets it to -1 after drawing.
				lastChoice = choice;
				if(selectedIndex < playerAnswers.length)
					playerAnswers[selectedIndex] = choice;
				GameCore.clearKeys();
				selectedIndex++;
				if(selectedIndex == playerAnswers.length)
					frameCounter = 0;
			}
		}
		break;
	}
	}
}

private boolean allMatch()
{
	boolean match = true;
	for(int i = 0; i < playerAnswers.length; i++)
		if(playerAnswers[i] != answerOrder[i])
		{
			match = false;
			break;
		}

	return match;
}

/**
 * i is the vertical centre of the input pad, taken from the background bottom. During VIEW it
 * shows the current sequence element and the row revealed so far. Later it shows the pad and the
 * player's entries.
 */
private void drawChoiceScreen(Graphics g)
{
	int i = 81 + background.height - (GameCore.padImage.height >> 1) - 15;
	switch(state)
	{
	default:
		break;

	case VIEW:
	{
		g.setColor(8421504);
		if(variant != 3)
			answerImage.drawPlain(g, 240 - answerImage.width >> 1, i - (answerImage.height >> 1));
		if(selectedIndex != -1)
			switch(variant)
			{
			case 0:
			{
				drawFramedRect(g, 93, i - 27, 55, 55, pieceColors[answerOrder[selectedIndex]], 8421504);
				break;
			}
			case 1:
			{
				int j = optionSprites[answerOrder[selectedIndex]].width >> 1;
				optionSprites[answerOrder[selectedIndex]].draw(g, 120 - j, i - j);
				break;
			}

			case 3:
				drawPieces(g, 4, pieceSprites[0].width);
				break;

			default:
				break;
			}
		if(variant != 3)
			drawRow(g, answerOrder, selectedIndex + 1);
		break;
	}

	case INPUT:
	case CHECK:
	case RESULT:
		GameCore.padImage.draw(g, 240 - GameCore.padImage.width >> 1, i - (GameCore.padImage.height >> 1));
		for(int choice = 0; choice < choiceCount; choice++)
		{
			if(choice == 0 || choice == 2)
			{
				int x = 84;
				if(choice == 2)
					x = 156;
				if(lastChoice != choice)
					switch(variant)
					{
					case 0:
					{
						drawFramedRect(g, x - 12, i - 12, 24, 24, pieceColors[choice], 8421504);
						break;
					}

					case 1:
					case 3:
					{
						choiceSprites[choice].draw(g, x - 12, i - 12);
						break;
					}
					}
			}
			if(choice == 1 || choice == 3)
			{
				int y = i - 36 - 0;
				if(choice == 3)
					y = i + 36 + 0;
				if(lastChoice != choice)
					switch(variant)
					{
					case 0:
					{
						drawFramedRect(g, 107, y - 12, 24, 24, pieceColors[choice], 8421504);
						break;
					}

					case 1:
					case 3:
					{
						choiceSprites[choice].draw(g, 108, y - 12);
						break;
					}
					}
			}
		}

		lastChoice = -1;
		drawRow(g, playerAnswers, selectedIndex);
		break;
	}
}

/**
 * Draws one 25-pixel slot per element, 28 pixels apart and centred on x 120. Four slots span 112
 * pixels starting at 64. A slot is filled only below count and when its value is not the -1
 * placeholder.
 */
private void drawRow(Graphics g, int[] order, int count)
{
	int left = 240 - (order.length * 28) >> 1;
	int x = left + 2;
	for(int i = 0; i < order.length; i++)
	{
		drawFramedRect(g, x - 1, 97, 25, 25, 0xffffff, 0xffffff);
		if(i < count && order[i] >= 0)
			switch(variant)
			{
			case 0:
				g.setColor(pieceColors[order[i]]);
				g.fillRect(x - 1, 97, 25, 25);
				break;

			case 1:
			case 3:
				pieceSprites[order[i]].draw(g, x + 12 - (pieceSprites[order[i]].width >> 1), 110 - (pieceSprites[order[i]].height >> 1));
				break;
			}
		x += 28;
	}
}

/**
 * Builds one round for the typed-answer games, then stores the correct number in answer through
 * computeAnswer. expectedAnswer starts as the minimum int, which stands for nothing typed yet.
 */
private void setupPuzzle()
{
	resetInput();
	timeLimit2 = 100;
	highlightColor = 0;
	values = new int[2];
	expectedAnswer = 0x80000000;
	operation = GameCore.randomInt(4);
	selectedIndex = -1;
	timePerStep = 20 - roundIndex;
	setup:
	switch(variant)
	{
	case 0:
	{
		// Difficulty 0 uses only addition, subtraction and multiplication. The labelled break
		// leaves the outer variant switch.
		if(GameCore.difficulty == 0)
			operation = GameCore.randomInt(3);
		switch(operation)
		{
		case 0:
			values[0] = GameCore.randomInt(10 * (1 + GameCore.difficulty));
			values[1] = GameCore.randomInt(10 * (1 + GameCore.difficulty));
			break setup;

		case 1:
			values[0] = GameCore.randomInt(20 * (1 + GameCore.difficulty));
			values[1] = GameCore.randomInt(values[0] - 1);
			break setup;

		case 2:
			values[0] = GameCore.randomInt(10 * (1 + GameCore.difficulty));
			values[1] = GameCore.randomInt(10);
			if(GameCore.difficulty == 2)
			{
				while(values[1] == 0 || values[1] == 1)
					values[1] = GameCore.randomInt(10);
			}
			break setup;

		// Retries until the division is exact and the divisor is neither 1 nor equal to the
		// dividend.
		case 3:
			values[0] = 1;
			values[1] = 1;
			while(values[1] == 1 || values[1] == values[0])
			{
				values[0] = GameCore.randomInt(100 * (1 + GameCore.difficulty));
				for(values[1] = GameCore.randomInt(100 * (1 + GameCore.difficulty)) + 1; values[0] % values[1] != 0;)
					values[1] = GameCore.randomInt(100 * (1 + GameCore.difficulty)) + 1;
			}
			break;
		}
		break;
	}

	// Deals 16, 20 or 24 symbols of 3 or 4 kinds, and operation is the kind to count.
	// computeAnswer counts how many symbols match it.
	case 2:
	{
		int i = 4;
		if(GameCore.difficulty == 0)
			i = 3;
		operation = GameCore.randomInt(i);
		values = new int[16 + GameCore.difficulty * 4];
		for(int j = 0; j < values.length; j++)
			values[j] = GameCore.randomInt(i);
		break;
	}

	// Vertex-count puzzle. The count changes every round: 3..6 at difficulty 0, 3..10 at
	// difficulty 1 and 4..10 at difficulty 2. The answer is the number of stored points.
	case 3:
	{
		answer = lastAnswer;
		highlightColor = 16770720;
		while(answer == lastAnswer)
		{
			answer = 3 + GameCore.randomInt(4 * (GameCore.difficulty + 1));
			if(GameCore.difficulty == 2)
				answer = 4 + GameCore.randomInt(7);
		}
		int step = 0;
		lastAnswer = answer;
		// Difficulty 2 scatters the points at random. A point is redrawn while it lies within 10
		// pixels (2560 in 8.8 form) of an earlier one on both axes.
		if(GameCore.difficulty == 2)
		{
			values = new int[answer * 2];
			for(int i = 0; i < values.length; i += 2)
			{
				boolean overlap = true;
				while(overlap)
				{
					values[i] = GameCore.randomInt(background.width) << 8;
					values[i + 1] = GameCore.randomInt(boardY) << 8;
					overlap = false;
					for(int j = 0; j < i; j += 2)
						if(i != j && Math.abs(values[i] - values[j]) < 2560 && Math.abs(values[i + 1] - values[j + 1]) < 2560)
							overlap = true;

				}

			}

		} else
		{
			// Lower difficulties walk a regular polygon: 100-pixel steps (25600 in 8.8), turning
			// 360/answer degrees after each step.
			step = 360 / answer;
			int heading = 0;
			values = new int[answer * 2];
			for(int i = 2; i < values.length; i += 2)
			{
				int dx = GameCore.fixedMul(25600, GameCore.sin(heading));
				int dy = GameCore.fixedMul(25600, GameCore.cos(heading));
				values[i] = values[i - 2] + dx;
				values[i + 1] = values[i - 1] + dy;
				heading += step;
			}

		}
		// Fits the shape into a 75-pixel box centred on the origin. drawPolyline then draws it
		// around the board centre.
		normalizePoints(values, 75);
		int angle = -90;
		// For even counts above 6 on lower difficulties, every other vertex is pushed 20 pixels
		// (5120 in 8.8) along a turning direction, which makes a star outline.
		if(GameCore.difficulty < 2 && answer > 6 && answer % 2 == 0)
		{
			for(int i = 0; i < values.length; i += 2)
			{
				int offset = 0;
				if(i / 2 % 2 == 0)
					offset = -5120;
				int dx = GameCore.fixedMul(offset, GameCore.sin(angle));
				int dy = GameCore.fixedMul(offset, GameCore.cos(angle));
				values[i] += dx;
				values[i + 1] += dy;
				angle += step;
			}

		}
		break;
	}

	// Number series in which each term is previous + add + previous * factor. Difficulty 0 adds a
	// constant, while difficulties 1 and 2 multiply by factor + 1. For example, first 2 and factor
	// 2 give 2, 6, 18, and the answer is 54. The parameter sum is compared with the last round's
	// to avoid a repeat.
	case 7:
	{
		values = new int[1];
		int first = 0;
		int add = 0;
		int factor = 0;
		int sum = lastAnswer;
		while(lastAnswer == sum)
		{
			switch(GameCore.difficulty)
			{
			case 0:
				first = 1 + GameCore.randomInt(2);
				add = 1 + GameCore.randomInt(10);
				break;

			case 1:
				first = 1 + GameCore.randomInt(5);
				factor = 2 + GameCore.randomInt(3);
				break;

			case 2:
				first = 3 + GameCore.randomInt(4);
				factor = 3 + GameCore.randomInt(4);
				break;
			}
			sum = first + factor + add;
		}
		lastAnswer = sum;
		answerOrder = new int[3];
		answerOrder[0] = first;
		expression = (new StringBuffer()).append("").append(first).toString();
		for(int k = 1; k < 3; k++)
		{
			answerOrder[k] = answerOrder[k - 1] + add + answerOrder[k - 1] * factor;
			expression = (new StringBuffer()).append(expression).append(",").append(answerOrder[k]).toString();
		}
		values[0] = answerOrder[2] + add + answerOrder[2] * factor;
		break;
	}

	// Floating digits. Each object uses six ints: digit, x, y, x speed, y speed and blink period.
	// operation is the object count, 3..6 plus 3 per difficulty level. The first k objects move,
	// and the answer is the sum of the moving digits.
	case 9:
	{
		operation = 3 + GameCore.randomInt(4) + GameCore.difficulty * 3;
		values = new int[operation * 6];
		int k = 0;
		int speed = 3 + GameCore.difficulty;
		switch(GameCore.difficulty)
		{
		case 0:
			k = Math.min(3, roundIndex + 1) + GameCore.randomInt(2);
			break;

		case 1:
			k = Math.min(4, roundIndex + 1) + GameCore.randomInt(3);
			break;

		case 2:
			k = Math.min(5, roundIndex + 1) + GameCore.randomInt(3);
			break;
		}
		for(int i = 0; i < values.length; i += 6)
		{
			//value
			values[i] = GameCore.randomInt(10);
			//x
			values[i + 1] = GameCore.randomInt(background.width - background.width / 3);
			//y
			values[i + 2] = GameCore.randomInt(background.height - 56 - Main.lineAdvance[3]);
			if(k > 0)
			{
				k--;
				// Repeats until at least one speed component is nonzero. The initial zeros make
				// the loop run at least once.
				for(; Math.abs(values[i + 3]) < 1 && Math.abs(values[i + 4]) < 1; values[i + 4] = GameCore.randomSigned(speed))
					values[i + 3] = GameCore.randomSigned(speed);

			} else
			{
				values[i + 3] = 0;
				values[i + 4] = 0;
				// Some still digits on difficulty 2 get a blink period, which drawKindScreen uses
				// to hide them for part of each cycle.
				if(variant == 9 && GameCore.randomInt(3) == 0 && GameCore.difficulty == 2)
					values[i + 5] = 12 + GameCore.randomSigned(6);
			}
		}

		// Neighbouring objects that share an x or a y are nudged 5 pixels apart.
		for(int i = 6; i < values.length; i += 6)
			if(values[(i - 6) + 1] == values[i + 1] || values[(i - 6) + 2] == values[i + 2])
			{
				values[(i - 6) + 1] += 5;
				values[(i - 6) + 2] += 5;
			}

		break;
	}

	// Bouncing balls. Each uses six ints: label, x, y, top speed, vertical speed and drift, with
	// x, y and speeds in 8.8. For example, difficulty 0 round 0 gives two balls. subMode 0 asks
	// for the ball with the highest top speed and 1 for the lowest, and operation stores its
	// label.
	case 10:
	{
		int count = Math.min(9, (GameCore.difficulty / 2 + 1) * 5);
		count = Math.min(count, 2 + Math.max(0, roundIndex - 1 + GameCore.difficulty));
		values = new int[count * 6];
		subMode = 0;
		if(GameCore.difficulty == 2 || GameCore.difficulty == 1)
			subMode = GameCore.randomInt(2);
		maxValue = 100;
		// hasClose is true only when every pair of top speeds differs by at least 64, so the loop
		// retries until one ball clearly stands out. Its first test on the all-zero array fails,
		// so the loop always runs.
		while(!hasClose(values, 64))
		{
			values = new int[count * 6];
			int highest = 0;
			int lowest = 0x7fffffff;
			for(int i = 0; i < values.length; i += 6)
			{
				int index = i / 6;
				values[i] = i / 6 + 1;
				int pieceWidth = pieceSprites[0].width;
				values[i + 1] = (((background.width - (pieceWidth << 1)) / (count - 1)) * index - (pieceSprites[0].width >> 1) + pieceWidth) << 8;
				values[i + 2] = GameCore.randomInt(maxValue << 8) / 2;
				values[i + 3] = 1024 + GameCore.randomInt(1280);
				if(subMode == 0)
				{
					if(highest < values[i + 3])
					{
						highest = values[i + 3];
						operation = index + 1;
					}
				} else
				if(lowest > values[i + 3])
				{
					lowest = values[i + 3];
					operation = index + 1;
				}
				if(GameCore.difficulty > 0 || roundIndex > 6)
					values[i + 5] = GameCore.randomSigned(3) << 8;
			}

		}
		// Runs 50 movement frames in advance, so the balls are already in motion when shown.
		for(int i = 0; i < 50; i++)
			moveBalls();

		break;
	}

	// Two clock times: the first hour is 1..6 and the second is 1 to span + 1 hours later. The
	// answer is their difference.
	case 11:
	{
		values = new int[2];
		values[0] = 1 + GameCore.randomInt(6);
		int span = 0;
		switch(GameCore.difficulty)
		{
		case 0:
			span = 3;
			break;

		case 1:
			span = 8;
			break;

		case 2:
			span = 11;
			break;
		}
		values[1] = values[0] + 1 + GameCore.randomInt(span);
		break;
	}

	// Items entering and leaving. Step 0 always adds operation items (1..3). Each later step adds
	// 1..3 or removes up to the current count, so the total never goes below zero. For example,
	// add 2, add 3, remove 4 ends at 1, and that total is the answer.
	case 12:
	{
		selectedIndex = 0;
		timePerStep = 20 - Math.min(10, roundIndex) + (3 - GameCore.difficulty) * 3;
		timePerStep = Math.max(timePerStep, 15);
		int steps = GameCore.difficulty + Math.min(2, roundIndex) + GameCore.randomInt((GameCore.difficulty + 1) * 2);
		if(GameCore.difficulty == 0 && roundIndex > 3)
			steps++;
		answerOrder = new int[Math.max(1, Math.min(7, steps))];
		playerAnswers = new int[answerOrder.length];
		values = new int[answerOrder.length];
		operation = 1 + GameCore.randomInt(3);
		answerOrder[0] = 1;
		playerAnswers[0] = operation;
		for(int i = 1; i < answerOrder.length; i++)
		{
			answerOrder[i] = GameCore.randomInt(2);
			// Below two items left, only additions are allowed.
			if(operation < 2)
				answerOrder[i] = 1;
			switch(answerOrder[i])
			{
			case 0:
				playerAnswers[i] = 1 + GameCore.randomInt(operation);
				operation -= playerAnswers[i];
				break;

			case 1:
				playerAnswers[i] = 1 + GameCore.randomInt(3);
				operation += playerAnswers[i];
				break;
			}
		}

		break;
	}

	// Ladder puzzle on a 17 by 10 cell grid. Bit 1 marks vertical lines, spacing cells apart, and
	// bit 2 marks rung cells spanning from one line to the next. The whole ladder is rebuilt until
	// the path from a random start line ends at a different line. operation holds the 1-based end
	// line.
	case 14:
	{
		int start = 0;
		operation = 1;
		// rebuild until the path does not end below its start column
		while(start == operation - 1)
		{
			gridWidth = 17;
			gridHeight = 10;
			int columns = Math.max(3, (1 + GameCore.difficulty) * 2 + GameCore.randomInt(4));
			gridCells = new int[gridWidth * gridHeight];
			int x = 0;
			int[] columnX = new int[columns];
			int spacing = gridWidth / (columns - 1);
			for(int column = 0; column < columns; column++)
			{
				for(int row = 0; row < gridHeight; row++)
					gridCells[x + row * gridWidth] = 1;

				columnX[column] = x;
				x += spacing;
			}

			int extraRungs = 2 * GameCore.difficulty;
			switch(GameCore.difficulty)
			{
			case 0:
				extraRungs += roundIndex / 5;
				break;

			case 1:
				extraRungs += 5;
				extraRungs += roundIndex / 2;
				break;

			case 2:
				extraRungs += 6;
				extraRungs += roundIndex;
				break;
			}
			//number of horizontal rungs
			int rungs = columns + GameCore.randomInt(extraRungs);
			int placed = 0;
			while(placed < rungs)
			{
				// A rung never starts at the last line, because it spans rightward. It is
				// rejected, and retried by undoing the count, when another rung already meets
				// either of its lines in the same row.
				int rungX = columnX[GameCore.randomInt(columnX.length - 1)];
				int rungY = 1 + GameCore.randomInt(gridHeight - 2);
				boolean leftRung = false;
				if(rungX > 0)
					leftRung = (gridCells[(rungX - 1) + rungY * gridWidth] & 2) != 0;
				boolean rightRung = (gridCells[(rungX + spacing) + rungY * gridWidth] & 2) != 0;
				if(!leftRung && !rightRung)
				{
					for(int i = 0; i < spacing; i++)
						gridCells[(rungX + i) + rungY * gridWidth] |= 2;

				} else
				{
					placed--;
				}
				placed++;
			}

			start = GameCore.randomInt(columnX.length);
			cursorX = columnX[start];
			cursorY = 0;
			// With placing set, stepPlacement traces the path without marking it, one cell per
			// call, until the bottom row.
			placing = true;
			for(; cursorY < gridHeight - 1; stepPlacement());
			placing = false;
			for(int i = 0; i < columnX.length; i++)
				if(cursorX == columnX[i])
					operation = i + 1;

			cursorY = 0;
			cursorX = columnX[start];
			lastDirection = -1;
		}

		break;
	}

	default:
		break;
	}
	answer = computeAnswer();
}

/**
 * Returns true when every pair of entries at offset 3 (the top speed) differs by at least
 * threshold. It reads the values field, which is the array its only caller passes.
 */
private boolean hasClose(int values[], int threshold)
{
	boolean apart = true;
	for(int i = 0; i < values.length; i += 6)
	{
		for(int j = 0; j < values.length; j += 6)
			if(i != j && Math.abs(this.values[i + 3] - this.values[j + 3]) < threshold)
				apart = false;

	}

	return apart;
}

/**
 * Derives the expected number from the round data for each variant. Variants 10, 12 and 14 just
 * return operation as set during setup. Variant 9 sums only the digits that have a nonzero speed.
 */
int computeAnswer()
{
	switch(variant)
	{
	case 0:
		switch(operation)
		{
		case 0:
			return values[0] + values[1];

		case 1:
			return values[0] - values[1];

		case 2:
			return values[0] * values[1];

		case 3:
			return values[0] / values[1];
		}
		break;

	case 2:
	{
		int i = 0;
		for(int j = 0; j < values.length; j++)
			if(values[j] == operation)
				i++;

		return i;
	}

	case 3:
		return values.length >> 1;

	case 11:
		return values[1] - values[0];

	case 7:
		return values[0];

	case 10:
	case 12:
	case 14:
		return operation;

	case 9:
	{
		int k = 0;
		for(int l = 0; l < values.length; l += 6)
			if(values[l + 3] != 0 || values[l + 4] != 0)
				k += values[l + 0];

		return k;
	}
	}
	return 0;
}

private boolean isAnswerReached()
{
	if(answer == expectedAnswer)
		return true;
	return false;
}

/**
 * One frame of ball motion. Gravity adds 128 (half a pixel in 8.8) to the vertical speed, which is
 * capped at the ball's top speed. At the floor maxValue the ball bounces by reversing its speed.
 * Drift reverses at both side walls.
 */
private void moveBalls()
{
	for(int i = 0; i < values.length; i += 6)
	{
		values[i + 2] += values[i + 4];
		values[i + 4] += 128;
		values[i + 4] = Math.min(values[i + 3], values[i + 4]);
		if(values[i + 2] >= maxValue << 8)
		{
			values[i + 2] = maxValue << 8;
			values[i + 4] = -values[i + 4];
		}
		values[i + 1] += values[i + 5];
		if(values[i + 1] >= background.width - pieceSprites[0].width << 8)
		{
			values[i + 1] = background.width - pieceSprites[0].width << 8;
			values[i + 5] = -values[i + 5];
		} else
		if(values[i + 1] < 0)
		{
			values[i + 1] = 0;
			values[i + 5] = -values[i + 5];
		}
	}

}

/**
 * Moves one cell along the ladder path. It prefers right, then left, then down, and never reverses
 * the last sideways move. Rungs are separated by row, so a walk along a rung always ends by going
 * down at the next line. Outside setup it marks the cells it enters: bit 8 for downward moves and
 * bit 4 for rung cells, which drawKindScreen then colours.
 */
private void stepPlacement()
{
	boolean pathMoved = false;
	if(cursorX < gridWidth - 1 && gridCells[(cursorX + 1) + cursorY * gridWidth] != 0 && lastDirection != 0)
	{
		lastDirection = 2;
		cursorX++;
		pathMoved = true;
	}
	if(cursorX > 0 && !pathMoved && gridCells[(cursorX - 1) + cursorY * gridWidth] != 0 && lastDirection != 2)
	{
		lastDirection = 0;
		cursorX--;
		pathMoved = true;
	}
	if(cursorY < gridHeight - 1 && !pathMoved && gridCells[cursorX + (cursorY + 1) * gridWidth] != 0)
	{
		lastDirection = 3;
		cursorY++;
		pathMoved = true;
	}
	if(!placing && pathMoved)
	{
		if(lastDirection == 3)
			gridCells[cursorX + cursorY * gridWidth] |= 8;
		if(lastDirection != 3 || (gridCells[cursorX + cursorY * gridWidth] & 2) != 0)
			gridCells[cursorX + cursorY * gridWidth] |= 4;
	}
}

/**
 * Runs the typed-answer games. VIEW moves straight to INPUT, except variant 12, which first plays
 * its steps. During INPUT each variant animates its board, then the typed prefix is checked
 * against answer.
 */
private void updateTimed()
{
	switch(state)
	{
	default:
		break;

	case VIEW:
		switch(variant)
		{
		case 12:
			advanceTimer();
			return;

		default:
			state = INPUT;
			return;
		}

	case INPUT:
		frameCounter++;
		if(variant == 10)
			moveBalls();
		else
		if(variant == 3)
			penaltyAccum += Math.min(15, roundIndex);
		else
		if(variant == 11)
			penaltyAccum++;
		else
		if(variant == 9)
		{
			for(int i = 0; i < values.length; i += 6)
			{
				values[i + 1] += values[i + 3];
				values[i + 2] += values[i + 4];
				if(values[i + 1] < 0)
				{
					values[i + 1] = 0;
					values[i + 3] = -values[i + 3];
				}
				int k = background.width - Main.measureText(3, "8");
				if(values[i + 1] >= k)
				{
					values[i + 1] = k;
					values[i + 3] = -values[i + 3];
				}
				if(values[i + 2] < 0)
				{
					values[i + 2] = 0;
					values[i + 4] = -values[i + 4];
				}
				k = (background.height - Main.lineAdvance[3]) - 56;
				if(values[i + 2] >= k)
				{
					values[i + 2] = k;
					values[i + 4] = -values[i + 4];
				}
			}

		}
		// Compares only the typed prefix, so typing "1" for 12 is still fine while "13" is wrong.
		String s = (new StringBuffer()).append(answer).append("").toString();
		boolean wrong = false;
		if(inputText.length() > 0)
		{
			int l = Math.min(s.length(), inputText.length());
			for(int k = 0; k < l; k++)
				if(inputText.charAt(k) != s.charAt(k))
					wrong = true;

		}
		if(isAnswerReached())
		{
			finishRound();
			return;
		}
		// appendDigit zeroes frameCounter on each digit, so a wrong prefix ends the round two
		// frames after the digit that caused it, once inputText includes that digit.
		if(wrong && frameCounter == 2)
		{
			finishRound();
			return;
		}
		appendDigit();
		if(inputText.length() > 0)
			expectedAnswer = Integer.parseInt(inputText);
		else
			expectedAnswer = 0x80000000;
		break;

	case CHECK:
	case RESULT:
		// During the verdict, the ladder path is drawn out one cell per frame.
		if(variant == 14)
			stepPlacement();
		break;
	}
}

/**
 * Rotates each fixed-point (x, y) pair by d, in the angle units GameCore.sin and cos use elsewhere
 * in this class (degrees, as with 360/answer).
 */
private static void rotatePoints(int p[], int d)
{
	for(int i = 0; i < p.length; i += 2)
	{
		int x = GameCore.fixedMul(p[i + 0], GameCore.cos(d)) - GameCore.fixedMul(p[i + 1], - GameCore.sin(d));
		int y = GameCore.fixedMul(p[i + 0], - GameCore.sin(d)) + GameCore.fixedMul(p[i + 1], GameCore.cos(d));
		p[i+0] = x;
		p[i+1] = y;
	}

}

/**
 * Maps the bounding box of the points onto a size-by-size square centred on the origin, in 8.8
 * fixed point. With size 75, every coordinate ends between -9600 and 9600, which is plus or minus
 * 37.5 pixels. A zero-width or zero-height shape is not handled specially.
 */
private static void normalizePoints(int p[], int size)
{
	int minx = 0x7fffffff;
	int maxx = 0x80000000;
	int miny = 0x7fffffff;
	int maxy = 0x80000000;
	for(int i = 0; i < p.length; i++)
	{
		if(i % 2 == 0)
		{
			minx = Math.min(minx, p[i]);
			maxx = Math.max(maxx, p[i]);
		} else
		{
			miny = Math.min(miny, p[i]);
			maxy = Math.max(maxy, p[i]);
		}
	}

	int width = maxx - minx;
	int height = maxy - miny;
	int fixedSize = size << 8;
	int scaleX = GameCore.fixedDiv(fixedSize, width);
	int scaleY = GameCore.fixedDiv(fixedSize, height);
	int i = 0;
	while(i < p.length)
	{
		if(i % 2 == 0)
		{
			p[i] -= minx;
			p[i] = GameCore.fixedMul(p[i], scaleX) - (fixedSize >> 1);
		} else
		{
			p[i] -= miny;
			p[i] = GameCore.fixedMul(p[i], scaleY) - (fixedSize >> 1);
		}
		i++;
	}

}

/**
 * Works on a copy so that the stored points stay unrotated between frames. It draws a vertex
 * sprite (if loaded) and a segment to each point, a small square at index highlight, and a closing
 * segment back to the first point.
 */
private void drawPolyline(Graphics g, int p[], int x, int y, int angle, int highlight)
{
	int points[] = new int[p.length];
	for(int j = 0; j < points.length; j++)
		points[j] = p[j];

	if(angle != 0)
		rotatePoints(points, angle);
	for(int k = 0; k < points.length; k++)
		points[k] >>= 8;

	for(int i = 0; i < points.length; i += 2)
	{
		if(pieceSprites != null)
		{
			int l = pieceSprites[0].width >> 1;
			pieceSprites[0].draw(g, x + points[i] - l, y + points[i + 1] - l);
		}
		if(i > 0)
			g.drawLine(x + points[i - 2], y + points[i - 1], x + points[i], y + points[i + 1]);
		if(i == highlight)
			g.drawRect((x + points[i]) - 2, (y + points[i + 1]) - 2, 4, 4);
	}

	int count = points.length;
	g.drawLine((x + points[count - 2]), (y + points[count - 1]), (x + points[0]), (y + points[1]));
}

/**
 * Lays out the round's symbols perRow to a row, spaced size + 3 pixels apart and centred on x 120
 * and on boardX vertically. Variants 2 and 3 draw sprites by kind, and other variants draw circles
 * in colors.
 */
private void drawPieces(Graphics g, int perRow, int size)
{
	int radius = size / 2;
	int count = values.length;
	int startX = 120 - ((size + 3) * (perRow - 1) >> 1);
	int x = startX;
	int step = size + 3;
	int rows = count / perRow;
	if(variant == 3)
		boardX = 81 + (background.height >> 1);
	int y = boardX - ((rows * step) >> 1);
	for(int i = 0; i < count; i++)
	{
		if(variant != 2 && variant != 3)
		{
			g.setColor(colors[values[i]]);
			g.fillArc((x - radius), (y - radius), size, size, 0, 360);
		}
		else
			pieceSprites[values[i]].draw(g, x - radius, y);
		x += size + 3;
		if((i + 1) % perRow == 0)
		{
			y += step;
			x = startX;
		}
	}

}

/**
 * The hand angle is 180 - 30 * hour, minus penaltyAccum so the hand turns over time. For example,
 * hour 3 starts at 90. The hand is a third of three quarters of r, drawn with a grey offset shadow
 * under the black lines.
 */
private void drawClockHand(Graphics g, int x, int y, int r, int side)
{
	x--;
	int angle = 180 - 30 * side - penaltyAccum;
	r -= r / 4;
	int dx = (GameCore.fixedMul(GameCore.sin(angle), (r / 3) << 8)) >> 8;
	int dy = (GameCore.fixedMul(GameCore.cos(angle), (r / 3) << 8)) >> 8;
	g.setColor(0xbbbbbb);
	g.drawLine(x + 1, y - (r / 2), x + 1, y);
	g.drawLine(x, y + 1, x + dx, y + dy + 1);
	g.drawLine(x + 1, y, x + dx + 1, y + dy);
	g.setColor(0);
	g.drawLine(x, y - (r / 2), x, y);
	g.drawLine(x, y, x + dx, y + dy);
}

private void drawArrow(Graphics g)
{
	arrowImage.draw(g, (240 - arrowImage.width >> 1) - 1, 164);
}

private void drawKindScreen(Graphics g)
{
	switch(state)
	{
	default:
		break;

	case VIEW:
		switch(variant)
		{
		// Animates one step of variant 12. For a removal, the items start at the centre and slide
		// right inside the right-half clip. For an addition, they start left of the left half and
		// slide into the centre. The offset is extent * frameCounter / timePerStep.
		case 12:
		{
			int x = 120;
			int extent = background.width >> 1;
			int i = 0;
			switch(answerOrder[selectedIndex])
			{
			case 0:
				x = 120 - pieceImages[0].width;
				extent += pieceImages[0].width;
				i = 1;
				g.setClip(120, 81, background.width >> 1, background.height);
				break;

			case 1:
			{
				int j = 120 - extent;
				int k = playerAnswers[selectedIndex] * pieceImages[0].width;
				extent += k;
				x = j - k;
				g.setClip((240 - background.width) >> 1, 81, background.width >> 1, background.height);
				break;
			}
			}
			int pieceX = x + (((GameCore.fixedMul(extent << 8, GameCore.fixedDiv(frameCounter << 8, timePerStep << 8))) >> 8));
			for(int piece = 0; piece < playerAnswers[selectedIndex]; piece++)
			{
				pieceImages[i].draw(g, pieceX, 164);
				pieceX += pieceImages[i].width;
			}

			g.setClip(0, 0, 240, 320);
			drawArrow(g);
			break;
		}
		}
		break;

	case INPUT:
	case CHECK:
	case RESULT:
		switch(variant)
		{
		default:
			break;

		case 0:
			Main.drawText(3, g, (new StringBuffer()).append(values[0]).append("").append(operatorSymbols[operation]).append("").append(values[1]).append("=").append(inputText).toString(), 120, 137, 3);
			break;

		case 2:
		{
			int pieceWidth = pieceSprites[0].width;
			drawPieces(g, 4 + GameCore.difficulty, pieceWidth);
			String s = GameCore.strings[211];
			int promptWidth = Main.measureText(0, s);
			int iconWidth = optionSprites[operation].width;
			// Centres the prompt, the icon of the counted kind and " = answer" as one line at y
			// 247.
			int x = 240 - iconWidth - promptWidth - Main.measureText(0, " = ?") >> 1;
			Main.drawText(0, g, s, x, 247, 6);
			int textX = x + promptWidth;
			optionSprites[operation].draw(g, textX, 247 - (optionSprites[operation].height >> 1) + 0);
			textX += iconWidth;
			String answerText = "?";
			if(inputText.length() > 0)
				answerText = inputText;
			Main.drawText(0, g, (new StringBuffer()).append(" = ").append(answerText).toString(), textX, 247, 6);
			break;
		}

		case 11:
		{
			int startY = boardX;
			drawClockHand(g, 66, startY - 15, 96, values[0]);
			drawClockHand(g, 174, startY + 11, 96, values[1]);
			drawAnswerLine(g, GameCore.strings[202], inputText);
			break;
		}

		case 3:
		{
			g.setColor(highlightColor);
			int centerY = boardX;
			drawPolyline(g, values, 120, centerY, penaltyAccum, selectedIndex * 2);
			drawAnswerLine(g, GameCore.strings[204], inputText);
			break;
		}

		case 12:
			drawArrow(g);
			drawAnswerLine(g, GameCore.strings[203], inputText);
			break;

		case 7:
		{
			String answerText = inputText;
			if(inputText.length() == 0)
				answerText = "?";
			Main.drawText(3, g, (new StringBuffer()).append(expression).append(",").append(answerText).toString(), 120, 137, 3);
			break;
		}

		case 9:
		case 10:
		{
			int originY = 81;
			int originX = 240 - background.width >> 1;
			if(variant == 10)
				originY = 81 + (119 - maxValue);
			for(int i = 0; i < values.length; i += 6)
			{
				int text = values[i];
				int x = values[i + 1];
				int y = values[i + 2];
				if(variant == 10)
				{
					y = y * 100 / 100;
					y >>= 8;
					y += maxValue - maxValue * 100 / 100;
					x >>= 8;
					int height = pieceSprites[0].height;
					int halfHeight = height >> 1;
					pieceSprites[text % pieceSprites.length].draw(g, (originX + x), (originY + y) - height);
					Main.drawText(4, g, (new StringBuffer()).append("").append(text).toString(), originX + x + halfHeight, originY + y - halfHeight, 3);
				}
				else
				if(values[i + 5] == 0 || tickCount % values[i + 5] > (values[i + 5] >> 1))
					Main.drawText(3, g, (new StringBuffer()).append("").append(text).toString(), originX + x, originY + y, 20);
			}

			if(variant == 9)
				drawAnswerLine(g, GameCore.strings[206], inputText);
			else
			if(variant == 10)
				if(subMode == 0)
				{
					drawAnswerLine(g, GameCore.strings[209], inputText);
					Main.drawText(2, g, GameCore.strings[207], 120, 85, 17);
				} else
				{
					drawAnswerLine(g, GameCore.strings[210], inputText);
					Main.drawText(2, g, GameCore.strings[208], 120, 81 + background.height - 56 - 4, 33);
				}
			break;
		}

		// Scales the ladder grid into the background. A vertical line covers a cell's height, and
		// a rung is drawn along the cell's bottom edge. In CHECK and RESULT the marked path cells
		// are drawn in a second colour. The bottom row numbers the lines from 1, left to right,
		// matching operation.
		case 14:
		{
			int gridW = (background.width - 20);
			int cellW = gridW / gridWidth;
			int startX = (240 - cellW * gridWidth >> 1) + 5;
			int gridH = (background.height - 66) - 20;
			int cellH = gridH / gridHeight;
			int extX = startX;
			int extY = 91;
			int goal = 0;
			for(int i = 0; i < gridHeight; i++)
			{
				for(int j = 0; j < gridWidth; j++)
				{
					if((gridCells[j + i * gridWidth] & 1) != 0)
					{
						g.setColor(11457741);
						if((state == CHECK || state == RESULT) && (gridCells[j + i * gridWidth] & 8) != 0)
							g.setColor(16773632);
						g.drawLine(extX, extY, extX, extY + cellH);
						if(i == gridHeight - 1)
						{
							goal++;
							Main.drawText(2, g, (new StringBuffer()).append("").append(goal).toString(), extX, extY + cellH + 3, 17);
						}
					}
					if((gridCells[j + i * gridWidth] & 2) != 0)
					{
						g.setColor(11457741);
						if((state == CHECK || state == RESULT) && (gridCells[j + i * gridWidth] & 4) != 0)
							g.setColor(16773632);
						g.drawLine(extX, extY + cellH, extX + cellW, extY + cellH);
					}
					if(j == cursorX && i == cursorY)
						pieceSprites[0].draw(g, extX - (pieceSprites[0].width >> 1), extY);
					extX += cellW;
				}

				extY += cellH;
				extX = startX;
			}

			drawAnswerLine(g, GameCore.strings[205], inputText);
			break;
		}

		}
		break;
	}
}

/**
 * Shows the label followed by the typed digits, or by "?" while nothing is typed.
 */
private static void drawAnswerLine(Graphics g, String label, String input)
{
	if (input.length() == 0)
		label += "?";
	else
		label += input;
	Main.drawText(0, g, label, 120, 247, 3);
}

private static boolean allEqual(int a[])
{
	int v = a[0];
	for (int i = 0; i < a.length; i++)
		if(a[i] != v)
			return false;
	return true;
}

/**
 * Builds one grid round. The default size is 3 plus one for every three rounds, but most variants
 * set their own size from difficulty.
 */
private void setupGrid()
{
	frameCounter = 0;
	selectedIndex = 0;
	cursorX = 0;
	penaltyAccum = 0;
	cursorY = 0;
	gridHeight = gridWidth = 3 + roundIndex / 3;
	gridCells = new int[gridWidth * gridWidth];
	gridValues = new int[gridCells.length];
	switch(variant)
	{
	default:
		break;

	// Memory grid: up to l random cells are lit in gridCells. Repeated picks can light fewer.
	// updateEditing shows them during VIEW and then compares the player's copy.
	case 0:
	{
		gridHeight = gridWidth = 3 + GameCore.difficulty;
		gridCells = new int[gridWidth * gridWidth];
		gridValues = new int[gridCells.length];
		int l = Math.min(gridCells.length - 1, 1 + roundIndex * (GameCore.difficulty + 1));
		for(int i = 0; i < l; i++)
			gridCells[GameCore.randomInt(gridCells.length)] = 1;

		break;
	}

	// Sliding tiles: the solved order with the last cell blank (-1) is scrambled by random moves
	// of the blank, never undoing the previous move. The all-zero starting arrays count as solved,
	// so the scramble runs at least once, and it repeats if it ends solved.
	case 1:
	{
		gridHeight = gridWidth = 3 + GameCore.difficulty;
		gridCells = new int[gridWidth * gridWidth];
		gridValues = new int[gridCells.length];
		int k = gridValues.length - 1;
		while(isSolved())
		{
			for(int i = 0; i < gridValues.length; i++)
			{
				gridCells[i] = i;
				gridValues[i] = i;
			}

			gridValues[k] = -1;
			gridCells[k] = -1;
			int moves = 0;
			switch(GameCore.difficulty)
			{
			case 0:
				moves = Math.min(13, 4 + roundIndex);
				break;

			case 1:
				moves = Math.min(25, 6 + (roundIndex << 1));
				break;

			case 2:
				moves = Math.min(30, 8 + (roundIndex << 1));
				break;
			}
			int direction = GameCore.randomInt(4);
			int previous = -1;
			cursorX = k % gridWidth;
			cursorY = k / gridWidth;
			for(int i = 0; i < moves; i++)
			{
				for(direction = GameCore.randomInt(4); canPair(previous, direction); direction = GameCore.randomInt(4));
				moveCursor(direction);
				previous = direction;
			}

		}
		break;
	}

	// Pairs game. The 3x3, 4x4 and 5x5 boards get 4, 8 and 12 pairs of kinds 0..7. The centre cell
	// (4 or 12) of the odd boards stays -1, so every other cell holds exactly one card.
	case 2:
	{
		int mapWidth[] = {
			3, 4, 5
		};
		int pieces[] = {
			4, 8, 12
		};
		int i = GameCore.difficulty;
		int kinds[] = new int[pieces[i]];
		for(int j = 0; j < kinds.length; j++)
			kinds[j] = j % 8;

		gridHeight = gridWidth = mapWidth[i];
		gridCells = new int[gridWidth * gridWidth];
		gridValues = new int[gridCells.length];
		gridLocks = new int[gridCells.length];
		for(int k = 0; k < gridCells.length; k++)
		{
			gridCells[k] = -1;
			gridValues[k] = -1;
		}

		//Every piece is placed twice
		for(int piece = 0; piece < kinds.length; piece++)
		{
			int value = kinds[piece];
			int num_places = 2;
			while (num_places > 0)
			{
				int index = GameCore.randomInt(gridCells.length);
				System.out.println((new StringBuffer())
					.append("placePosition: ").append(index).toString());
				if ((index == 4 && GameCore.difficulty == 0)
					|| (index == 12 && GameCore.difficulty == 2)
					|| (gridCells[index] != -1))
					continue;
				gridCells[index] = value;
				num_places--;
			}
		}
		return;
	}

	// Toggle puzzle: the goal is all ones. Random cross toggles (round + 1 of them) are applied
	// until the board is no longer uniform.
	case 3:
		for(int i = 0; i < gridValues.length; i++)
			gridValues[i] = gridCells[i] = 1;

		while(allEqual(gridValues)) 
		{
			for(int i = 0; i < roundIndex + 1; i++)
				toggleNeighbors(gridValues, GameCore.randomInt(gridWidth), GameCore.randomInt(gridWidth));
		}
		break;

	// Number-grid puzzle loaded from one of 50 resources. In each byte, the low four bits are the
	// digit and the top bit marks a given cell. Given cells are locked with flag 2, and l counts
	// the empty ones.
	case 4:
	{
		gridHeight = gridWidth = 9;
		gridCells = new int[gridWidth * gridWidth];
		gridValues = new int[gridCells.length];
		gridLocks = new int[gridCells.length];
		byte[] data = Main.loadResource(65672 + GameCore.randomInt(50));
		int l = 0;
		for(int i = 0; i < 81; i++)
		{
			int digit = data[i] & 0xf;
			int boolValue = (data[i] & 0xff) >> 7;
			gridCells[i] = digit;
			if(boolValue == 1)
			{
				gridValues[i] = digit;
				gridLocks[i] = 2;
			} else
			{
				l++;
				gridValues[i] = -1;
			}
		}

		// Sets how many cells stay empty, growing with the round. For example, difficulty 0 round
		// 6 allows 5. Training uses fixed amounts, and training on difficulty 2 keeps the full
		// puzzle.
		int maxEmpty = 10;
		if(!trainingMode)
		{
			switch(GameCore.difficulty)
			{
			case 0:
				maxEmpty = 3 + Math.min(4, roundIndex / 3);
				break;

			case 1:
				maxEmpty = 5 + Math.min(5, roundIndex / 2);
				break;

			case 2:
				maxEmpty = 7 + Math.min(7, roundIndex);
				break;
			}
		} else
		{
			switch(GameCore.difficulty)
			{
			case 0:
				maxEmpty = 15;
				break;

			case 1:
				maxEmpty = 30;
				break;
			}
		}
		if(GameCore.difficulty == 2 && trainingMode)
			break;
		// reveal random cells until at most maxEmpty stay empty
		while(l > maxEmpty)
		{
			int cell = GameCore.randomInt(gridValues.length);
			if(gridValues[cell] == -1)
			{
				gridLocks[cell] = 2;
				gridValues[cell] = gridCells[cell];
			}
			l = 0;
			for(int i = 0; i < gridValues.length; i++)
				if(gridValues[i] == -1)
					l++;

		}
		break;
	}

	// Sum puzzle loaded from a resource. The bytes are width, height, then one byte per cell,
	// where 0 is a locked clue cell and anything else is the solution digit. The player's entries
	// start at 0 in gridValues.
	case 5:
	{
		int dimensions[] = new int[3];
		dimensions[0] = 15;
		dimensions[1] = 15;
		dimensions[2] = 10;
		int j = GameCore.difficulty;
		int offset[] = new int[3];
		offset[0] = 0;
		offset[1] = 15;
		offset[2] = 30;
		byte puzzle[] = Main.loadResource(65632 + (offset[j] + GameCore.randomInt(dimensions[j])));
		gridWidth = puzzle[0];
		gridHeight = puzzle[1];
		gridCells = new int[gridWidth * gridHeight];
		gridValues = new int[gridCells.length];
		gridLocks = new int[gridCells.length];
		rowSums = new int[gridCells.length];
		colSums = new int[gridCells.length];
		for(int i = 0; i < gridCells.length; i++)
		{
			if(puzzle[i + 2] == 0)
				gridLocks[i] = 2;
			else
				gridCells[i] = puzzle[i + 2];
		}

		// Scanning each row right to left, every clue cell stores the sum of the digits to its
		// right up to the next clue. For example, the row 0,3,1,0,2 stores 2 at the second clue
		// and 4 at the first.
		int rowSum = 0;
		for(int row = 0; row < gridHeight; row++)
		{
			for(int column = gridWidth - 1; column > -1; column--)
			{
				int cell = column + row * gridWidth;
				int value;
				if((value = gridCells[cell]) == 0)
				{
					if(rowSum != 0)
						rowSums[cell] = rowSum;
					rowSum = 0;
				} else
				{
					rowSum += value;
				}
			}

			rowSum = 0;
		}

		int colSum = 0;
		for(int column = 0; column < gridWidth; column++)
		{
			for(int row = gridHeight - 1; row > -1; row--)
			{
				int cell = column + row * gridWidth;
				int value;
				if((value = gridCells[cell]) == 0)
				{
					if(colSum != 0)
						colSums[cell] = colSum;
					colSum = 0;
				} else
				{
					colSum += value;
				}
			}

			colSum = 0;
		}

		return;
	}
	}
}

/**
 * True when the two directions are opposite (0/2 or 1/3). setupGrid uses it to reject a move that
 * would undo the previous one.
 */
private static boolean canPair(int i, int j)
{
	return i == 0 && j == 2 || i == 2 && j == 0 || i == 1 && j == 3 || i == 3 && j == 1;
}

/**
 * For each clue, walks its run to the right and then downward, up to a locked cell or the edge. It
 * fails on an empty (0) cell, a wrong sum or a repeated digit.
 */
private boolean checkSolved()
{
	for(int x = 0; x < gridWidth; x++)
	{
		for(int y = 0; y < gridHeight; y++)
		{
			int gridIndex = x + y * gridWidth;
			System.out.println((new StringBuffer()).append("gridIndex: ").append(gridIndex).toString());
			System.out.println((new StringBuffer()).append("KAKURO_HORIZONTAL_GRID: ").append(rowSums.length).toString());
			if(rowSums[gridIndex] > 0)
			{
				int combine[] = new int[11];
				int sum = rowSums[gridIndex];
				System.out.println((new StringBuffer()).append("horizontal: ").append(sum).toString());
				for(int k = 1; x + k != gridWidth && gridLocks[(x + k) + y * gridWidth] != 2; k++)
				{
					if(gridValues[(x + k) + y * gridWidth] == 0)
						return false;
					sum -= gridValues[(x + k) + y * gridWidth];
					combine[gridValues[(x + k) + y * gridWidth]]++;
				}

				if(sum != 0)
					return false;
				for(int digit = 0; digit < combine.length; digit++)
					if(combine[digit] > 1)
						return false;

			}
			if(colSums[gridIndex] > 0)
			{
				int combine[] = new int[11];
				int sum = colSums[gridIndex];
				System.out.println((new StringBuffer()).append("vertical: ").append(sum).toString());
				for(int k = 1; y + k != gridHeight && gridLocks[x + (y + k) * gridWidth] != 2; k++)
				{
					if(gridValues[x + (y + k) * gridWidth] == 0)
						return false;
					sum -= gridValues[x + (y + k) * gridWidth];
					combine[gridValues[x + (y + k) * gridWidth]]++;
				}

				if(sum != 0)
					return false;
				for(int digit = 0; digit < combine.length; digit++)
					if(combine[digit] > 1)
					{
						return false;
					}
			}
		}

	}

	return true;
}

/**
 * Variant 5 is checked by its sums. Every other grid is solved when the player's board matches
 * gridCells exactly.
 */
private boolean isSolved()
{
	if(variant == 5)
		return checkSolved();
	for(int i = 0; i < gridCells.length; i++)
		if(gridCells[i] != gridValues[i])
			return false;

	return true;
}

/**
 * Runs the grid games. Only variant 0 holds VIEW for 20 frames so that the pattern can be
 * memorised. During INPUT the sliding puzzle moves the blank on each press, and the other variants
 * go through handleInput after the solved check.
 */
private void updateEditing()
{
	switch(state)
	{
	default:
		break;

	case VIEW:
		frameCounter++;
		if(variant == 1 || variant == 2 || variant == 3 || variant == 4 || variant == 5)
		{
			frameCounter = 0;
			state = INPUT;
			needsRedraw = true;
			redrawBoard = true;
		} else
		if(frameCounter > 20)
		{
			frameCounter = 0;
			GameCore.clearKeys();
			state = INPUT;
			needsRedraw = true;
			redrawBoard = true;
		}
		break;

	case INPUT:
		switch(variant)
		{
		default:
			return;

		case 1:
			redrawBoard = true;
			// Each press moves the blank the opposite way to the pressed direction, so the tile
			// beside it slides into the gap.
			if(GameCore.isPressed(1))
			{
				moveCursor(1);
				needsRedraw = true;
			} else
			if(GameCore.isPressed(2))
			{
				moveCursor(3);
				needsRedraw = true;
			} else
			if(GameCore.isPressed(8))
			{
				moveCursor(2);
				needsRedraw = true;
			} else
			if(GameCore.isPressed(4))
			{
				moveCursor(0);
				needsRedraw = true;
			}
			GameCore.clearKeys();
			if(isSolved())
			{
				finishRound();
				needsRedraw = true;
			}
			return;

		case 0:
		case 2:
		case 3:
			redrawBoard = true;
			break;

		case 4:
		case 5:
			break;
		}
		if(isSolved())
		{
			finishRound();
			needsRedraw = true;
		} else
		if(variant == 0)
		{
			// The memory grid is graded wrong once the player has lit as many cells as the pattern
			// without matching it.
			int i = 0;
			int j = 0;
			for(int k = 0; k < gridValues.length; k++)
			{
				if(gridValues[k] == 1)
					i++;
				if(gridCells[k] == 1)
					j++;
			}

			if(i == j)
			{
				lastAnswerCorrect = false;
				finishRound();
				needsRedraw = true;
			}
		}
		handleInput();
		break;
	}
}

/**
 * Moves the blank at the cursor one cell: 0 is right, 1 down, 2 left, 3 up. The neighbour's tile
 * moves into the old blank cell and the neighbour becomes the blank. At an edge nothing happens.
 * The vertical bound uses gridWidth, which holds because the board is square.
 */
private void moveCursor(int direction)
{
	switch(direction)
	{
	case 0:
		if(cursorX < gridWidth - 1)
		{
			int i = gridValues[(cursorX + 1) + cursorY * gridWidth];
			gridValues[cursorX + 1 + cursorY * gridWidth] = -1;
			gridValues[cursorX + cursorY * gridWidth] = i;
			cursorX++;
		}
		break;

	case 1:
		if(cursorY < gridWidth - 1)
		{
			int j = gridValues[cursorX + (cursorY + 1) * gridWidth];
			gridValues[cursorX + (cursorY + 1) * gridWidth] = -1;
			gridValues[cursorX + cursorY * gridWidth] = j;
			cursorY++;
		}
		break;

	case 2:
		if(cursorX > 0)
		{
			int k = gridValues[(cursorX - 1) + cursorY * gridWidth];
			gridValues[(cursorX - 1) + cursorY * gridWidth] = -1;
			gridValues[cursorX + cursorY * gridWidth] = k;
			cursorX--;
		}
		break;

	case 3:
		if(cursorY > 0)
		{
			int l = gridValues[cursorX + (cursorY - 1) * gridWidth];
			gridValues[cursorX + (cursorY - 1) * gridWidth] = -1;
			gridValues[cursorX + cursorY * gridWidth] = l;
			cursorY--;
		}
		break;
	}
}

/**
 * Wraps the cursor to the opposite edge when it leaves the grid.
 */
private void wrapCursor()
{
	if(cursorX < 0)
		cursorX = gridWidth - 1;
	if(cursorX >= gridWidth)
		cursorX = 0;
	if(cursorY < 0)
		cursorY = gridHeight - 1;
	if(cursorY >= gridHeight)
		cursorY = 0;
}

/**
 * Moves the cursor by held direction keys and applies the fire key per variant. In variants 4 and
 * 5, digit entry takes priority: keys '1'..'9' write into an unlocked cell when mode is 1, or
 * after fire has set operation 1 when mode is 2. keyRepeat is reset on the way out.
 */
private void handleInput()
{
	if(variant == 4 || variant == 5)
	{
		if(operation == 1 || mode == 1 && GameCore.keyCode > 48 && GameCore.keyCode < 58)
		{
			if(GameCore.keyCode > 48 && GameCore.keyCode < 58)
			{
				if(gridLocks[cursorX + cursorY * gridWidth] != 2)
				{
					gridValues[cursorX + cursorY * gridWidth] = GameCore.keyCode - 48;
					GameCore.clearKeys();
					operation = 0;
					gridLocks[cursorX + cursorY * gridWidth] = 0;
					needsRedraw = true;
				}
			}
		} else
		if(GameCore.isHeld(1))
		{
			cursorY--;
			needsRedraw = true;
		} else
		if(GameCore.isHeld(2))
		{
			cursorY++;
			needsRedraw = true;
		} else
		if(GameCore.isHeld(8))
		{
			cursorX++;
			needsRedraw = true;
		} else
		if(GameCore.isHeld(4))
		{
			cursorX--;
			needsRedraw = true;
		}
	} else
	if(GameCore.isHeld(1))
	{
		cursorY--;
		needsRedraw = true;
	} else
	if(GameCore.isHeld(2))
	{
		cursorY++;
		needsRedraw = true;
	} else
	if(GameCore.isHeld(8))
	{
		cursorX++;
		needsRedraw = true;
	} else
	if(GameCore.isHeld(4))
	{
		cursorX--;
		needsRedraw = true;
	}
	wrapCursor();
	selectedIndex = cursorX + cursorY * gridWidth;
	int rows = 0;
	// Pairs game upkeep. Each flag above 3 counts down one per frame, and at 3 the card is hidden
	// again. rows is how many cards are still counting down, and picks are blocked while it
	// reaches 2.
	if(variant == 2)
	{
		for(int i = 0; i < gridLocks.length; i++)
		{
			if(gridLocks[i] > 3)
			{
				gridLocks[i]--;
				rows++;
				needsRedraw = true;
				redrawBoard = true;
			}
			if(gridLocks[i] == 3)
			{
				needsRedraw = true;
				redrawBoard = true;
				rows--;
				gridLocks[i] = 0;
				gridValues[i] = -1;
			}
		}

		// When the cursor lands on the empty centre cell, the same held key is processed again so
		// the cursor passes over it.
		if(gridCells[selectedIndex] == -1)
			handleInput();
	}
	if(GameCore.isPressed(16))
	{
		needsRedraw = true;
		switch(variant)
		{
		default:
			break;

		case 0:
			gridValues[selectedIndex] = 1 - gridValues[selectedIndex];
			break;

		case 2:
			// penaltyAccum counts the cards turned this turn, and the first card's kind is kept in
			// operation. On the second card, a match locks both turned cards with 2. A mismatch
			// sets them to 15, which starts the countdown before they are hidden.
			if(gridLocks[selectedIndex] == 0 && rows < 2)
			{
				penaltyAccum++;
				gridLocks[selectedIndex] = 1;
				if(penaltyAccum == 1)
					operation = gridCells[selectedIndex];
				gridValues[selectedIndex] = gridCells[selectedIndex];
				if(penaltyAccum == 2)
				{
					penaltyAccum = 0;
					for(int j = 0; j < gridLocks.length; j++)
						if(gridLocks[j] == 1)
							if(operation != gridCells[selectedIndex])
								gridLocks[j] = 15;
							else
								gridLocks[j] = 2;

				}
			}
			break;

		case 3:
			toggleNeighbors(gridValues, cursorX, cursorY);
			break;

		case 4:
		case 5:
			if(mode == 2 && gridLocks[cursorX + cursorY * gridWidth] != 2)
			{
				if(operation == 0)
				{
					operation = 1;
					gridLocks[cursorX + cursorY * gridWidth] = 1;
				} else
				{
					operation = 0;
					gridLocks[cursorX + cursorY * gridWidth] = 0;
				}
			}
			break;
		}
	}
	GameCore.clearKeys();
	GameCore.keyRepeat = 0;
}

private static void setCell(int array[], int x, int y, int val, int width)
{
	array[x + y * width] = val;
}

private static int getCell(int array[], int x, int y, int width)
{
	return array[x + y * width];
}

/**
 * Flips the cell and its four in-bounds neighbours between 0 and 1. The vertical bound uses
 * gridWidth, since this board is square.
 */
private void toggleNeighbors(int array[], int x, int y)
{
	setCell(array, x + 0, y + 0, 1 - getCell(array, x + 0, y + 0, gridWidth), gridWidth);
	if(x - 1 >= 0)
		setCell(array, x - 1, y + 0, 1 - getCell(array, (x - 1), y + 0, gridWidth), gridWidth);
	if(x + 1 <= gridWidth - 1)
		setCell(array, x + 1, y + 0, 1 - getCell(array, (x + 1), y + 0, gridWidth), gridWidth);
	if(y - 1 >= 0)
		setCell(array, x + 0, y - 1, 1 - getCell(array, (x + 0), y - 1, gridWidth), gridWidth);
	if(y + 1 <= gridWidth - 1)
		setCell(array, x + 0, y + 1, 1 - getCell(array, (x + 0), y + 1, gridWidth), gridWidth);
}

/**
 * Draws a grid of cells from gridData. Cell size is fitted per variant, and gridPixels is half the
 * grid width, used to centre it on x 120. When only needsRedraw is set, drawing is clipped to the
 * grid, and only the 2x2 blocks at the current and previous cursor are repainted. The method
 * clears both redraw flags and records lastCursor.
 */
private void drawGrid(Graphics graphics, int gridData[], int yOffset)
{
	int padding = 4;
	int tileSize = 0;
	if(variant == 0)
		cellSize = 15;
	if(variant == 5 || variant == 4)
	{
		if(trainingMode)
			yOffset += 24;
		padding = 0;
		int gridSize = 24;
		if(variant == 4)
			gridSize = 20;
		cellSize = Math.min(gridSize, 234 / gridHeight);
		cellSize = Math.min(cellSize, 230 / gridWidth);
	}
	if(variant == 2)
		cellSize = digitImages[0].width;
	int gridPixels = cellSize * gridWidth + (padding * gridWidth - 1) >> 1;
	if(variant == 1)
	{
		tileSize = blockImage.width / gridWidth;
		padding = 1;
		gridPixels = blockImage.width / 2;
	}
	int startX = 120 - gridPixels;
	int x = startX;
	int startY;
	if(background != null)
		startY = 81 + (background.height >> 1) - gridPixels + yOffset;
	else
	startY = 160 - ((gridHeight * (cellSize + padding) + 1) >> 1) + yOffset;
	int y = startY;
	if(variant == 0)
	{
		y = startY = 117;
	}
	int borderOver = 0;
	if(!redrawBoard)
		graphics.setClip(startX, startY, (gridPixels << 1) + 3, gridHeight * (cellSize + padding) + 1);
	for(int i = 0; i < gridData.length; i++)
	{
		int color = colors[0];
		int border = 8421504;
		if(gridData[i] == 0)
			color = 0xffffff;
		if(variant == 0)
		{
			color = 16771179;
			border = 0xffffff;
			if(gridData[i] == 0)
				color = 269899;
		}
		// Each tile draws its part of the picture by clipping to the tile and shifting the whole
		// image. For example, on a 150-pixel 3x3 picture (50-pixel tiles), tile 5 is column 2, row
		// 1, so it is shifted by -100 and -50. The blank shows arrows toward its movable sides.
		if(variant == 1)
		{
			if(gridValues[i] != -1)
			{
				graphics.setClip(x, y, tileSize, tileSize);
				int column = gridValues[i] % gridWidth;
				int row = gridValues[i] / gridWidth;
				blockImage.draw(graphics, x - column * tileSize, y - row * tileSize);
				graphics.setClip(0, 0, 240, 320);
			} else
			{
				int k = choiceSprites[0].height >> 1;
				if(cursorX > 0)
					choiceSprites[0].draw(graphics, x, y + (tileSize >> 1) - k);
				if(cursorY > 0)
					choiceSprites[1].draw(graphics, x + (tileSize >> 1) - k, y);
				if(cursorX < gridWidth - 1)
					choiceSprites[2].draw(graphics, (x + tileSize) - (k << 1), y + (tileSize >> 1) - k);
				if(cursorY < gridWidth - 1)
					choiceSprites[3].draw(graphics, x + (tileSize >> 1) - k, (y + tileSize) - (k << 1));
			}
			x += tileSize + padding;
		} else
		{
			if(variant == 2 || variant == 4 || variant == 5)
			{
				color = 0xffffff;
				if(variant == 4 || variant == 5)
				{
					if(gridLocks[i] == 2)
					{
						if(variant == 5)
							color = 13882323;
						else
						color = 14145495;
					}
					if(operation == 1 && selectedIndex == i)
						color = 11184878;
				}
			}
			if((gridCells[i] != -1 || variant != 2) && (selectedIndex == i || selectedIndex + 1 == i || selectedIndex + gridWidth == i || selectedIndex + gridWidth + 1 == i || lastCursor == i || lastCursor + 1 == i || lastCursor + gridWidth == i || lastCursor + gridWidth + 1 == i || redrawBoard))
			{
				if(variant != 0 && variant != 2)
				{
					graphics.setColor(color);
					graphics.fillRect(x + 1, y + 1, cellSize, cellSize);
				}
				else
					drawFramedRect(graphics, x, y, cellSize, cellSize, color, border);
				if(variant == 2 && gridData[i] >= 0)
					digitImages[gridData[i]].draw(graphics, x, y);
				else
				if((variant == 4 || variant == 5) && gridData[i] > 0)
					Main.drawText(4, graphics, (new StringBuffer()).append("").append(gridData[i]).toString(), x + (cellSize >> 1), y + (cellSize >> 1), 3);
				if(variant == 5 && (rowSums[i] > 0 || colSums[i] > 0))
				{
					graphics.setColor(8421504);
					graphics.drawLine(x, y, x + cellSize, y + cellSize);
					if(rowSums[i] > 0)
						Main.drawText(4, graphics, (new StringBuffer()).append("").append(rowSums[i]).toString(), (x + cellSize) - 2, y + 2, 24);
					if(colSums[i] > 0)
						Main.drawText(4, graphics, (new StringBuffer()).append("").append(colSums[i]).toString(), x + 2, (y + cellSize) - 2, 36);
				}
			}
			x += cellSize + padding;
			int borderColor = border;
			// Column lines are drawn while the last row is processed. That row starts at index 72
			// on a 9x9 board, so i % 3 equals the column % 3, which makes every third line black.
			if((variant == 5 || variant == 4) && i / gridWidth == gridHeight - 1)
			{
				if(variant == 4 && i % 3 == 0)
					borderColor = 0;
				graphics.setColor(borderColor);
				graphics.drawRect(startX + (i % gridWidth) * (cellSize + padding), startY, 0, gridHeight * (cellSize + padding));
			}
		}
		if((i + 1) % gridWidth == 0)
		{
			if(variant == 5 || variant == 4)
			{
				int borderColor = border;
				if(variant == 4 && (i / gridWidth) % 3 == 0)
					borderColor = 0;
				graphics.setColor(borderColor);
				graphics.drawRect(startX, startY + (borderOver % gridWidth) * (cellSize + padding), (gridPixels << 1) + 1, 0);
				borderOver++;
			}
			x = startX;
			if(variant == 1)
				y += tileSize + padding;
			else
			y += cellSize + padding;
		}
	}

	if(variant == 5 || variant == 4)
	{
		int borderColor = 8421504;
		if(variant == 4)
			borderColor = 0;
		graphics.setColor(borderColor);
		if(gridHeight > gridWidth)
			graphics.drawRect(startX, startY + (gridHeight - 1) * (cellSize + padding), (gridPixels << 1) + 1, 0);
		graphics.drawRect(startX, startY + gridHeight * (cellSize + padding), (gridPixels << 1) + 1, 0);
		graphics.drawRect(startX + gridWidth * (cellSize + padding), startY, 0, gridHeight * (cellSize + padding));
	}
	int selectX = cursorX;
	int selectY = cursorY;
	int markerX = selectX * (cellSize + padding);
	int markerY = selectY * (cellSize + padding);
	markerX += startX;
	markerY += startY;
	// The cursor marker is drawn outside VIEW and outside the sliding puzzle, and not while a
	// digit is being entered. For variants 4 and 5, the strips right of and below the grid are
	// repainted first to wipe the previous marker.
	if(variant != 1 && state != VIEW && cursorY < gridHeight && (variant != 4 && variant != 5 || operation != 1))
	{
		if(variant == 4 || variant == 5)
		{
			graphics.setClip(startX + (gridPixels << 1) + 3, startY, overlay.width, gridHeight * (cellSize + padding) + 1);
			GameCore.drawBackground(graphics);
			if(background != null)
				background.draw(graphics, 240 - background.width >> 1, 81);
			graphics.setClip(startX, startY + (gridHeight * (cellSize + padding) + 1), 240, overlay.height >> 1);
			GameCore.drawBackground(graphics);
			if(background != null)
				background.draw(graphics, 240 - background.width >> 1, 81);
		}
		graphics.setClip(0, 0, 240, 320);
		overlay.draw(graphics, markerX + (cellSize >> 1), markerY + (cellSize >> 1));
	}
	graphics.setClip(0, 0, 240, 320);
	needsRedraw = false;
	redrawBoard = false;
	lastCursor = selectedIndex;
}

/**
 * VIEW shows the memory grid's target pattern. Afterwards, the player's board is drawn only on
 * frames that asked for a redraw.
 */
private void drawPuzzleScreen(Graphics g)
{
	switch(state)
	{
	default:
		break;

	case VIEW:
		switch(variant)
		{
		default:
			break;

		case 0:
		{
			drawGrid(g, gridCells, 15);
			break;
		}
		}
		break;

	case INPUT:
	case CHECK:
	case RESULT:
		switch(variant)
		{
		default:
			break;

		case 1:
		case 2:
		case 4:
		case 5:
			if(needsRedraw)
			{
				drawGrid(g, gridValues, 0);
				drawGrid(g, gridValues, 0);
				drawGrid(g, gridValues, 0);
				drawGrid(g, gridValues, 0);
			}
			break;

		case 0:
			if(needsRedraw)
				drawGrid(g, gridValues, 15);
			break;
		}
		break;
	}
}

/**
 * Leaves the result screen. Outside challenges it flags a reward on every fourth game played when
 * nothing was unlocked, then returns to the stored screen. In a challenge it advances to the next
 * game.
 */
public final void closeResults()
{
	if(!GameCore.challengeMode)
	{
		if(GameCore.newUnlock == -1 && GameCore.profile.gamesPlayed % 4 == 0)
		{
			GameCore.showReward = true;
			GameCore.profile.rewardCount++;
		}
		GameCore.setScreen(GameCore.returnScreen);
	} else
	{
		GameCore.challengeRound++;
		game.nextChallenge();
	}
}

}
