package forge.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The quest tracker.
 *
 * There are records.length (8) quests. Quest q is a row of the options table:
 * GameCanvas.optionSource row q holds the text that the menu's quest panel shows for it.
 * <ul>
 * <li>flags[q] is the quest's state: 0 not started, 1 running, 2 done.</li>
 * <li>records[q] is null until the quest starts, then {step, levels, purchases, last item}: the
 * step the script reached, the levels gained and items bought since that step began, and the id
 * of the last item gained (a signed byte, like Unit.attrs[5]).</li>
 * <li>current is the running quest that counts progress (-1 none); selectedQuest is the quest whose
 * text the menu shows (-1 none).</li>
 * <li>act(q, step, mode), script command 10 operation 0: mode 0 starts quest q at step, mode 1
 * moves it to step, mode 2 completes it, mode 3 drops it. Starting or moving a quest makes it
 * current and selected.</li>
 * <li>setCount(slot, value, set) sets counter slot (0 levels, 1 purchases) of the current quest
 * to value, or counts one more when set is false; addItem(kind, itemId) notes an item gained,
 * and kind 0, a purchase, also counts in slot 1.</li>
 * </ul>
 * MapScene saves and loads flags and records with the map; save and load here keep current and
 * selectedQuest with the hero.
 */
public class NpcRunner {

	private static final int QUESTS = 8;
	private static final int COUNTERS = 2;

	public byte[] flags = new byte[QUESTS];
	public static byte[][] records = new byte[QUESTS][];
	public static int current = -1;
	public static int selectedQuest = -1;

	public NpcRunner(GameCanvas canvas, MapScene scene) {
		reset();
	}

	/**
	 * Forgets every quest.
	 */
	public void reset() {
		flags = new byte[QUESTS];
		for (int i = 0; i < records.length; i++) {
			records[i] = null;
		}
		current = -1;
		selectedQuest = -1;
	}

	public void save(DataOutputStream out) throws IOException {
		out.writeInt(current);
		out.writeInt(selectedQuest);
	}

	public void load(DataInputStream in) throws IOException {
		current = in.readInt();
		selectedQuest = in.readInt();
	}

	/**
	 * Script command 10 operation 0: a quest number (bits 10-15 minus one), a step (bits 2-9) and
	 * a mode (bits 0-1). A quest number outside 0..records.length-1, such as -1, does nothing.
	 */
	public void act(int quest, int step, int mode) {
		if (quest < 0 || quest >= records.length || quest >= flags.length) {
			return;
		}
		switch (mode) {
		case 0:
		case 1:
			// A start always begins a fresh record; a move keeps the last item gained.
			if (mode == 0 || records[quest] == null) {
				records[quest] = new byte[2 + COUNTERS];
			}
			records[quest][0] = (byte) step;
			for (int i = 1; i <= COUNTERS; i++) {
				records[quest][i] = 0;
			}
			flags[quest] = 1;
			current = quest;
			selectedQuest = quest;
			break;
		case 2:
			if (records[quest] == null) {
				records[quest] = new byte[2 + COUNTERS];
			}
			records[quest][0] = (byte) step;
			flags[quest] = 2;
			if (current == quest) {
				current = -1;
			}
			break;
		default:
			records[quest] = null;
			flags[quest] = 0;
			if (current == quest) {
				current = -1;
			}
			if (selectedQuest == quest) {
				selectedQuest = -1;
			}
			break;
		}
	}

	/**
	 * Counter slot of the current quest: set to value, or one more (up to 127) when set is false.
	 * Nothing counts while no quest is current.
	 */
	public void setCount(int slot, int value, boolean set) {
		if (current < 0 || current >= records.length || records[current] == null || slot < 0 || slot >= COUNTERS) {
			return;
		}
		byte[] record = records[current];
		if (set) {
			record[1 + slot] = (byte) value;
		} else if (record[1 + slot] < Byte.MAX_VALUE) {
			record[1 + slot]++;
		}
	}

	/**
	 * Notes itemId as the last item the current quest saw gained; kind 0, a purchase, also counts
	 * one more in counter slot 1.
	 */
	public void addItem(int kind, int itemId) {
		if (current < 0 || current >= records.length || records[current] == null) {
			return;
		}
		records[current][1 + COUNTERS] = (byte) itemId;
		if (kind == 0) {
			setCount(1, 0, false);
		}
	}
}
