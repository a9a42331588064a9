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
            input = new DataInputStream(new ByteArrayInputStream(readRecord(s)));
        }
        catch(Exception e) {
            return false;
        }
        if(input == null)
            return false;
        int j = 0;
        try {
            if(s.equals("kb_save")) {
                // Settings and unlocks
                GameCanvas.soundOn = byteToBool(input.readByte());
                RunnerController.frameTick = GameCanvas.playTime = input.readInt();
                for(int i = 0; i < 12; i++)
                    GameCanvas.unlockFlags[i] = byteToBool(input.readByte());

                for(int i = 0; i < 5; i++)
                    GameCanvas.scores[i] = input.readInt();

                GameCanvas.bonusCounts[0] = input.readInt();
                for(int i = 0; i < 3; i++)
                    GameCanvas.extraFlags[i] = byteToBool(input.readByte());

                GameCanvas.colorSet = input.readInt();
                RunnerController.characterId = input.readInt();
                GameCanvas.progress = input.readInt();
                GameCanvas.selectedWorld = input.readInt();
            } else
            if(s.equals("kb_worldmap")) {
                // World map progress (worlds unlocked, per-level state)
                GameCanvas.currentLevel = input.readInt();
                for(int i = 1; i < 6; i++)
                    GameCanvas.worldUnlocked[i] = byteToBool(input.readByte());

                GameCanvas.worldUnlocked[0] = true;
                for(int i = 0; i < 35; i++) {
                    GameCanvas.levelProgress[i].completed = input.readBoolean();
                    GameCanvas.levelProgress[i].stars = input.readInt();
                    for(int k = 0; k < 4; k++)
                        GameCanvas.levelProgress[i].flags[k] = input.readBoolean();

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
            if(s.equals("kb_save")) {
                output.writeByte(boolToByte(GameCanvas.soundOn));
                output.writeInt(RunnerController.frameTick);
                for(int i = 0; i < 12; i++)
                    output.writeByte(boolToByte(GameCanvas.unlockFlags[i]));

                for(int i = 0; i < 5; i++)
                    output.writeInt(GameCanvas.scores[i]);

                output.writeInt(GameCanvas.bonusCounts[0]);
                for(int i = 0; i < 3; i++)
                    output.writeByte(boolToByte(GameCanvas.extraFlags[i]));

                output.writeInt(GameCanvas.colorSet);
                output.writeInt(RunnerController.characterId);
                output.writeInt(GameCanvas.progress);
                output.writeInt(GameCanvas.selectedWorld);
            } else
            if(s.equals("kb_worldmap")) {
                output.writeInt(GameCanvas.currentLevel);
                for(int i = 1; i < 6; i++)
                    output.writeByte(boolToByte(GameCanvas.worldUnlocked[i]));

                for(int i = 0; i < 35; i++) {
                    output.writeBoolean(GameCanvas.levelProgress[i].completed);
                    output.writeInt(GameCanvas.levelProgress[i].stars);
                    for(int k = 0; k < 4; k++)
                        output.writeBoolean(GameCanvas.levelProgress[i].flags[k]);

                }

            }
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
        try {
            RecordStore recordstore = null;
            recordstore = RecordStore.openRecordStore(s, true);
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
            return false;
        }
    }

    /** Reads the last record from the given record store. Returns null if empty. */
    public final static byte[] readRecord(String s) {
        byte abyte0[];
        try {
            RecordStore recordstore = RecordStore.openRecordStore(s, false);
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

    private static boolean byteToBool(byte byte0) {
        return byte0 == 1;
    }

    private static byte boolToByte(boolean flag) {
        return !flag ? 0 : (byte)1;
    }
}
