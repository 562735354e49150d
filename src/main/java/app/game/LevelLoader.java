/*
 * Reads one level from the scenes resource and builds its world. load parses the header and
 * per-actor records, then fetches the level's name group and tile set. produceActors needs those
 * records and discards them; it creates GameCanvas objects, the player, background images, music
 * and the camera start. render scrolls the sky and cloud layers each frame, and release drops the
 * resources. Calls must follow that order, since produceActors can run only once per load.
 */
package app.game;

import app.game2.Actor;
import com.quatetia.GfxUtil;
import com.game.data.DataLoader;
import com.game.data.ResourcePaths;
import com.game.data.TileSet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelLoader {
    public static byte levelCount = 0;
    public static int skyScrollSpeed = 5;
    public static int cloudScrollSpeed = 4;
    public short nameGroup;
    public int mapHeight;
    public int flags;
    public short actorCount;
    public short spawnMark;
    public String[] names;
    public short enemyCount;
    public short[][] actorData = null;
    public TileSet tileSet = null;
    public byte effectKind = -1;
    public byte musicId = 0;
    public byte focusObjectId = 0;
    public byte modeByte = 0;
    public byte modeByte2 = 0;
    public byte modeByte3 = 0;
    public Actor prototype = null;
    public Image backImage = null;
    private Image skyImage = null;
    private Image cloudImage = null;
    private short skyWidth = 0;
    private short skyHeight = 0;
    private int skyOffsetX = 3;
    private int skyOffsetY = 4;
    private int skyScrollY = 0;
    private int cloudScrollY = 0;

    public static LevelLoader load(final byte index) {
        LevelLoader level = null;

        try {
            DataInputStream in = DataLoader.openStream(ResourcePaths.scenesPath);
            level = new LevelLoader();
            // DataLoader.offsets[index] is the byte position of this level in the stream. The
            // header is nameGroup, mapHeight, flags, spawnMark and actorCount, followed by
            // actorCount + 1 record offsets.
            in.skip(DataLoader.offsets[index]);
            level.nameGroup = in.readShort();
            level.mapHeight = in.readShort();
            level.flags = in.readInt();
            level.spawnMark = in.readShort();
            level.actorCount = in.readShort();
            int[] offsets = new int[level.actorCount + 1];

            int i;
            for (i = 0; i < offsets.length; ++i) {
                offsets[i] = in.readInt();
            }

            level.actorData = new short[level.actorCount][];

            for (i = 0; i < level.actorData.length; ++i) {
                // Subtraction binds before the shift, so each record holds (next offset - this
                // offset) / 2 shorts: offsets 40 and 76 give 18 shorts.
                level.actorData[i] = new short[offsets[i + 1] - offsets[i] >> 1];

                for (int j = 0; j < level.actorData[i].length; ++j) {
                    level.actorData[i][j] = in.readShort();
                }
            }

            in.close();

            // nameGroup selects which name group is read from the string resource.
            level.names = readNames(level.nameGroup);

            level.tileSet = TileSet.load(index);
            return level;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return level;
    }

    private static String[] readNames(final int group) {
        DataInputStream in = null;
        String[] result = null;

        try {
            in = DataLoader.openStream(ResourcePaths.stringPath);
            // The string resource starts with a group count and count + 1 offsets. Offsets are
            // skipped from the end of that table, and a negative group skips nothing.
            int[] offsets = new int[in.readShort() + 1];

            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = in.readInt();
            }

            if (group >= 0) {
                in.skip(offsets[group]);
            }

            // Each group is a short string count followed by that many UTF strings.
            result = new String[in.readShort()];

            for (int i = 0; i < result.length; ++i) {
                result[i] = in.readUTF();
            }

            in.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public final void produceActors() {
        this.tileSet.clear();
        GameCanvas.objectCount = this.actorCount;
        // Objects are stored at their actor id, with 480 slots to spare beyond the level's actors.
        GameCanvas.objects = new Actor[this.actorCount + 480];
        this.modeByte2 = -1;
        this.modeByte = -1;

        // Flag tests run in the order 2, 8, 16, so a type with several flags takes the first
        // matching branch. Other entries without bit 2 in slot 2 get no object.
        for (short id = 0; id < this.actorCount; ++id) {
            short type = this.actorData[id][0];
            // Flag-2 entries carry the music in slot 16, the image id in slot 15 (-1 for none),
            // musicId in slot 17 and the focus object in slot 18.
            if (DataLoader.hasFlag(type, 2)) {
                GameCanvas.stageBgm = this.actorData[id][16];
                if (this.actorData[id][15] != -1) {
                    System.out.println("载入第" + String.valueOf(this.actorData[id][15]) + "张图");
                    this.skyImage = null;
                    this.skyImage = GfxUtil.loadImage(String.valueOf(this.actorData[id][15]));
                    // Screens wider than 320 also load the image named by the id plus s as the
                    // cloud layer.
                    if (GameCanvas.screenWidth > 320) {
                        this.cloudImage = null;
                        this.cloudImage = GfxUtil.loadImage(String.valueOf(this.actorData[id][15]) + "s");
                    }
                }

                if (this.skyImage != null) {
                    this.skyWidth = (short) this.skyImage.getWidth();
                    this.skyHeight = (short) this.skyImage.getHeight();
                    // Subtraction binds first, so the camera starts centred on the sky: tiles 1000
                    // wide and a sky 384 wide give x 308. Without a sky image, a width of 360 is
                    // used.
                    GameCanvas.cameraX = this.tileSet.width - this.skyWidth >> 1;
                } else {
                    GameCanvas.cameraX = this.tileSet.width - 360 >> 1;
                }

                this.musicId = (byte) this.actorData[id][17];
                this.focusObjectId = (byte) this.actorData[id][18];
                // effectKind starts at -1, which enable ignores.
                EffectRenderer.enable(this.effectKind);
            } else if (DataLoader.hasFlag(type, 8)) {
                this.modeByte = (byte) this.actorData[id][6];
            } else if (DataLoader.hasFlag(type, 16)) {
                // The first flag-16 entry is also kept in prototype, alongside its own object.
                if (this.prototype == null) {
                    this.prototype = GameCanvas.newObjectByType(type);
                    this.prototype.loadFromArray(this.actorData[id]);
                }

                GameCanvas.objects[id] = GameCanvas.newObjectByType(type);
                if (GameCanvas.objects[id] != null) {
                    GameCanvas.objects[id].initAndRegister(this.actorData[id]);
                    GameCanvas.objects[id].loadFromArray(this.actorData[id]);
                }
            } else if ((this.actorData[id][2] & 2) != 2) {
                String message = "produceActor():actorID=" + id + "'创建'标记为空";
            } else if (DataLoader.entryParams[type] == 0) {
                // An entry whose type has parameter 0 becomes the player. Slot 6 is replaced by
                // the fixed id for the player's table before loading, and the player keeps slot 1
                // as its objectIndex.
                this.modeByte3 = (byte) this.actorData[id][1];
                this.actorData[id][6] = GameCanvas.fixedIds[GameCanvas.player.tableIndex];
                GameCanvas.player.loadFromArray(this.actorData[id]);
                GameCanvas.objects[id] = GameCanvas.player;
                GameCanvas.player.objectIndex = this.modeByte3;
            } else {
                GameCanvas.objects[id] = GameCanvas.newObjectByType(type);
                if (GameCanvas.objects[id] != null) {
                    // Flag-1 entries raise enemyCount, which can in turn raise maxActors.
                    if (DataLoader.hasFlag(type, 1)) {
                        ++this.enemyCount;
                    }

                    GameCanvas.objects[id].initAndRegister(this.actorData[id]);
                    String message = "produceActor():actorID=" + id;
                } else {
                    String message = "produceActor(): failed!actorID=" + id;
                }
            }
        }

        // maxActors is only ever raised here, to at least this level's enemy count.
        if (GameCanvas.maxActors < this.enemyCount) {
            GameCanvas.maxActors = this.enemyCount;
        }

        this.actorData = null;
    }

    public final void render(final Graphics graphics) {
        // Both layers move down each frame and are drawn twice, 640 pixels apart, so an image 640
        // tall tiles without a gap. The offset wraps to 0 once it reaches 640 after drawing.
        this.skyScrollY += skyScrollSpeed;
        this.cloudScrollY += cloudScrollSpeed;
        if (this.skyImage != null) {
            // Anchor 17 places the image's top centre at x 192.
            graphics.drawImage(this.skyImage, 192, this.skyScrollY - 640, 17);
            graphics.drawImage(this.skyImage, 192, this.skyScrollY, 17);
        }

        if (this.cloudImage != null) {
            // A cloud image narrower than 192 is drawn flush right with anchor 24, and mirrored
            // with transform 2 flush left with anchor 20, to cover both sides.
            if (this.cloudImage.getWidth() < 192) {
                graphics.drawImage(this.cloudImage, 384, this.cloudScrollY - 640, 24);
                graphics.drawImage(this.cloudImage, 384, this.cloudScrollY, 24);
                graphics.drawRegion(this.cloudImage, 0, 0, this.cloudImage.getWidth(), this.cloudImage.getHeight(), 2, 0, this.cloudScrollY - 640, 20);
                graphics.drawRegion(this.cloudImage, 0, 0, this.cloudImage.getWidth(), this.cloudImage.getHeight(), 2, 0, this.cloudScrollY, 20);
            } else {
                graphics.drawImage(this.cloudImage, 192, this.cloudScrollY - 640, 17);
                graphics.drawImage(this.cloudImage, 192, this.cloudScrollY, 17);
            }
        }

        if (this.skyScrollY >= 640) {
            this.skyScrollY = 0;
        }

        if (this.cloudScrollY >= 640) {
            this.cloudScrollY = 0;
        }

    }

    public final boolean isActive() {
        return (this.flags & 1) != 0;
    }

    public final void release() {
        this.skyImage = null;
        this.prototype = null;
        // tileSet must still be set, so release can run only once per loaded level.
        this.tileSet.dispose();
        this.tileSet = null;
        this.names = null;
        this.actorData = null;
        // An effectKind still at -1 makes this call do nothing.
        EffectRenderer.disable(this.effectKind);
        this.backImage = null;
    }
}
