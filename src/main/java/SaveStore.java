/*
 * Saves game progress into RMS record stores and restores it. saveSlot serializes the fields for a
 * store name into an in-memory buffer, and writeRecord then replaces that store's contents with
 * the bytes as a single record. loadSlot fetches the newest record with readRecord and parses it
 * in the same field order. Only the names "kb_save" and "kb_worldmap" have fields; any other name
 * writes an empty record and reads nothing. The buffer and stream fields are static and shared by
 * every call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Saves and loads game data using J2ME RMS.
 * Uses two record stores: "kb_save" for settings and unlocks, "kb_worldmap" for world map progress.
 */
public final class SaveStore {
    private static ByteArrayOutputStream buffer; // Holds serialized data before writing to RMS
    private static DataOutputStream output;      // Writes data to the buffer

    private static DataInputStream input;        // Reads data from the byte array

    /** Loads the named save data; also returns true if an exception escapes. */
    public final static boolean loadSlot(String s) {
        try {
            if(readSlot(s))
                return true;
            return false;
        }
        catch(Exception e) {
            return true;
        }
    }

    /** Saves the named save data. */
    public final static boolean saveSlot(String s) {
        boolean flag;
        return flag = writeSlot(s);
    }

    /** Reads data from the named record store and populates game variables. */
    private static boolean readSlot(String s) {
        try {
            // For a missing or empty store, readRecord returns null. Wrapping null throws here, so
            // that case also ends in the catch and returns false.
            input = new DataInputStream(new ByteArrayInputStream(readRecord(s)));
        }
        catch(Exception e) {
            return false;
        }
        if(input == null)
            return false;
        int j = 0;
        try {
            // The read order must match writeSlot field for field. A record that is shorter than
            // expected throws EOFException, which is caught and returns false, but values already
            // read before the error stay assigned.
            if(s.equals("kb_save")) {
                // Settings and unlocks
                GameCanvas.reservedSwitch = byteToBool(input.readByte());
                RunnerController.coins = GameCanvas.lastCoins = input.readInt();
                for(int i = 0; i < 12; i++)
                    GameCanvas.unlocked[i] = byteToBool(input.readByte());

                for(int i = 0; i < 5; i++)
                    GameCanvas.levelStatsBase[i] = input.readInt();

                GameCanvas.speedSetting[0] = input.readInt();
                for(int i = 0; i < 3; i++)
                    GameCanvas.toggles[i] = byteToBool(input.readByte());

                GameCanvas.worldIndex = input.readInt();
                RunnerController.characterId = input.readInt();
                GameCanvas.dailyCount = input.readInt();
                GameCanvas.lastDay = input.readInt();
            } else
            if(s.equals("kb_worldmap")) {
                // World map progress (worlds unlocked, per-level state)
                GameCanvas.currentLevel = input.readInt();
                for(int i = 1; i < 6; i++)
                    GameCanvas.saveFlags[i] = byteToBool(input.readByte());

                GameCanvas.saveFlags[0] = true;
                // Each of the 35 entries takes 9 bytes: a 1-byte boolean, a 4-byte int and four
                // 1-byte booleans. With the leading int and five flag bytes, the record is 4 + 5 +
                // 315 = 324 bytes.
                for(int i = 0; i < 35; i++) {
                    GameCanvas.worldMap[i].completed = input.readBoolean();
                    GameCanvas.worldMap[i].best = input.readInt();
                    for(int k = 0; k < 4; k++)
                        GameCanvas.worldMap[i].flags[k] = input.readBoolean();

                }

            }
            return true;
        }
        catch(Exception e1) {
            return false;
        }
    }

    private static boolean writeSlot(String s) {
        // Serializes the named data to an RMS record
        buffer = new ByteArrayOutputStream();
        output = new DataOutputStream(buffer);
        int j = 0;
        try {
            // The "kb_save" layout is 1 + 4 + 12 + 20 + 4 + 3 + 16 = 60 bytes. Field order and
            // widths must stay identical to readSlot.
            if(s.equals("kb_save")) {
                output.writeByte(boolToByte(GameCanvas.reservedSwitch));
                output.writeInt(RunnerController.coins);
                for(int i = 0; i < 12; i++)
                    output.writeByte(boolToByte(GameCanvas.unlocked[i]));

                for(int i = 0; i < 5; i++)
                    output.writeInt(GameCanvas.levelStatsBase[i]);

                output.writeInt(GameCanvas.speedSetting[0]);
                for(int i = 0; i < 3; i++)
                    output.writeByte(boolToByte(GameCanvas.toggles[i]));

                output.writeInt(GameCanvas.worldIndex);
                output.writeInt(RunnerController.characterId);
                output.writeInt(GameCanvas.dailyCount);
                output.writeInt(GameCanvas.lastDay);
            } else
            if(s.equals("kb_worldmap")) {
                output.writeInt(GameCanvas.currentLevel);
                for(int i = 1; i < 6; i++)
                    output.writeByte(boolToByte(GameCanvas.saveFlags[i]));

                for(int i = 0; i < 35; i++) {
                    output.writeBoolean(GameCanvas.worldMap[i].completed);
                    output.writeInt(GameCanvas.worldMap[i].best);
                    for(int k = 0; k < 4; k++)
                        output.writeBoolean(GameCanvas.worldMap[i].flags[k]);

                }

            }
            // This line also runs for an unrecognised name, which stores a zero-length record.
            writeRecord(s, buffer.toByteArray());
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    // --- Raw RMS access ---
    /** Writes the given data to an RMS record store. Deletes old data first. */
    public final static boolean writeRecord(String s, byte abyte0[]) {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(s, true);
            // Deleting and reopening the store leaves exactly one record after addRecord. A
            // freshly created RMS store numbers its first record 1, so readRecord's
            // getNextRecordID() - 1 finds it.
            if(recordstore.getNumRecords() > 0) {
                recordstore.closeRecordStore();
                RecordStore.deleteRecordStore(s);
                recordstore = RecordStore.openRecordStore(s, true);
            }
            recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception e) {
            // Closing is attempted on failure so the store is not left open. Errors during that
            // close are ignored, and the method still returns false.
            try {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception e2) { }
            return false;
        }
    }

    /** Reads the last record from the given record store. Returns null if empty. */
    public final static byte[] readRecord(String s) {
        byte abyte0[];
        try {
            RecordStore recordstore = RecordStore.openRecordStore(s, false);
            // getNextRecordID() - 1 is the ID of the most recently added record. This assumes no
            // later records were deleted, which holds while writeRecord is the only writer.
            if(recordstore.getNumRecords() != 0)
                abyte0 = recordstore.getRecord(recordstore.getNextRecordID() - 1);
            else
                abyte0 = null;
            recordstore.closeRecordStore();
        }
        catch(Exception e) {
            abyte0 = null;
        }
        return abyte0;
    }

    /**
     * Only the value 1 maps to true, matching the 0/1 bytes that boolToByte writes. Any other byte
     * reads as false.
     */
    private static boolean byteToBool(byte byte0) {
        return byte0 == 1;
    }

    private static byte boolToByte(boolean flag) {
        return !flag ? 0 : (byte)1;
    }
}
