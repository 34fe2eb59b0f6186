/*
 * Holds the player's name, unlock flags, counters and challenge results, and stores them in one
 * record-store record together with the high-score tables kept in PuzzleScreen. load and save must
 * keep the same field order: name, two counters, then for each game and difficulty an unlock flag,
 * best score and player, then two rows of best times and names, then the challenge results.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class Profile {
	public static final String STORE = "profile";
	public String name = "";
	/**
	 * One row per game and one column per difficulty; the constructor unlocks level 0 of every
	 * game.
	 */
	public boolean[][] unlocked = new boolean[18][3];
	public int gamesPlayed;
	public int rewardCount;
	public int[] challengeResults = new int[4];

	public Profile() {
		for (int i = 0; i < unlocked.length; i++) {
			unlocked[i][0] = true;
		}
	}

	public void recordResult(int game, int grade) {
		gamesPlayed++;
	}

	/**
	 * Copies as many results as challengeResults holds, so results must have at least that many
	 * entries, then persists.
	 */
	public void saveChallenge(int[] results) {
		for (int i = 0; i < challengeResults.length; i++) {
			challengeResults[i] = results[i];
		}
		save();
	}

	/**
	 * Reads record 1; any failure, such as a missing store or a short record, returns false, and
	 * fields read before the failure keep their new values.
	 */
	public boolean load() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			byte[] data;
			try {
				data = store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			name = in.readUTF();
			gamesPlayed = in.readInt();
			rewardCount = in.readInt();
			for (int g = 0; g < unlocked.length; g++) {
				for (int d = 0; d < 3; d++) {
					unlocked[g][d] = in.readBoolean();
					PuzzleScreen.bestScores[g][d] = in.readInt();
					PuzzleScreen.bestPlayers[g][d] = readName(in);
				}
			}
			for (int t = 0; t < 2; t++) {
				for (int d = 0; d < 3; d++) {
					PuzzleScreen.bestTimes[t][d] = in.readInt();
					PuzzleScreen.bestNames[t][d] = readName(in);
				}
			}
			for (int i = 0; i < challengeResults.length; i++) {
				challengeResults[i] = in.readInt();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Adds the record when the store is empty and overwrites record 1 otherwise; errors are
	 * printed, not thrown.
	 */
	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			out.writeInt(gamesPlayed);
			out.writeInt(rewardCount);
			for (int g = 0; g < unlocked.length; g++) {
				for (int d = 0; d < 3; d++) {
					out.writeBoolean(unlocked[g][d]);
					out.writeInt(PuzzleScreen.bestScores[g][d]);
					writeName(out, PuzzleScreen.bestPlayers[g][d]);
				}
			}
			for (int t = 0; t < 2; t++) {
				for (int d = 0; d < 3; d++) {
					out.writeInt(PuzzleScreen.bestTimes[t][d]);
					writeName(out, PuzzleScreen.bestNames[t][d]);
				}
			}
			for (int i = 0; i < challengeResults.length; i++) {
				out.writeInt(challengeResults[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Names are written as UTF strings with null stored as empty, so an empty name reads back as
	 * null.
	 */
	private static String readName(DataInputStream in) throws Exception {
		String s = in.readUTF();
		return s.length() == 0 ? null : s;
	}

	private static void writeName(DataOutputStream out, String s) throws Exception {
		out.writeUTF(s == null ? "" : s);
	}
}
