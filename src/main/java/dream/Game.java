package dream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import unnamed.Actor;
import unnamed.BattleScene;
import unnamed.Camera;
import unnamed.DreamScriptAct;
import unnamed.Draw;
import unnamed.EnemyData;
import unnamed.Group;
import unnamed.Input;
import unnamed.Item;
import unnamed.MessageBox;
import unnamed.Music;
import unnamed.Npc;
import unnamed.ObjectList;
import unnamed.Painter;
import unnamed.AnimationPlayer;
import unnamed.PlayerData;
import unnamed.SaveData;
import unnamed.Scene;
import unnamed.ShopItem;
import unnamed.SkillTable;
import unnamed.StoreScreen;
import unnamed.TextBox;
import unnamed.TextTable;
import unnamed.Transition;

/**
 * The game's canvas and frame loop. Every frame it runs the current state: 10 the map (the player,
 * the people and roaming monsters, their encounters), 4 the battle, 36 game over; then one step of
 * the running script (events of /script/MAP.txt), which also draws the dialog and shop windows.
 */
public class Game extends GameCanvas implements Runnable {
	public static final int OK = 262176;
	public static final int CANCEL = 8192;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/** The graphics of the frame being drawn. */
	public static Graphics graphics;
	/** The map and the battle stand still: a shop or the store is open. */
	public static boolean paused;
	public static int nextState;
	public static boolean storyMode = true;
	public static boolean loading;
	public static int shopId;
	/** 10 the map is played, 11 no saving, 32 area checks off and roaming monsters held. */
	public static int sceneId = 10;
	/** The people and roaming monsters of the map. */
	public static ObjectList npcs = new ObjectList();
	/** Key items: int[] {id}, each entry matched by the entry of itemCounts at the same index. */
	public static ObjectList itemTable = new ObjectList();
	/** int[] {id, count}. */
	public static ObjectList itemCounts = new ObjectList();
	/** The battle bag: Items. */
	public static ObjectList items = new ObjectList();
	public static SkillTable itemData;
	public static SkillTable skillData;
	public static TextTable textTable;
	public static Image uiImage1;
	public static Image uiImage2;
	/** Regions {sx, sy, w, h}: status icons of /estate.png from spriteBase, the "Lv" mark (panelRow),
	 * digits (glyphBase) and portraits (rowOffset, two rows a hero) of /UI/ui_2.png. */
	public static short[][] frameTable = {{0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}, {30, 0, 10, 10},
			{40, 0, 10, 10}, {50, 0, 10, 10}, {60, 0, 10, 10}, {70, 0, 10, 10}, {0, 0, 16, 9},
			{0, 10, 8, 10}, {8, 10, 8, 10}, {16, 10, 8, 10}, {24, 10, 8, 10}, {32, 10, 8, 10}, {40, 10, 8, 10},
			{48, 10, 8, 10}, {56, 10, 8, 10}, {64, 10, 8, 10}, {72, 10, 8, 10},
			{0, 20, 40, 40}, {40, 20, 40, 40}, {80, 20, 40, 40}, {120, 20, 40, 40}, {160, 20, 40, 40}, {200, 20, 40, 40}};
	/** HP and MP marks of /ui_num.png. */
	public static short[][] iconFrames = {{0, 0, 8, 8}, {8, 0, 8, 8}};
	public static int spriteBase = 0;
	public static int panelRow = 8;
	public static int glyphBase = 9;
	public static int rowOffset = 19;
	public static int upperIcon = 0;
	public static int lowerIcon = 1;
	/** [row][axis]: row 0 the window border, footerRow the footer. */
	public static int[][] sizeTable = {{16, 16}, {0, 0}, {0, 24}};
	public static int xIndex = 0;
	public static int yIndex = 1;
	public static int footerRow = 2;
	public static int[][] dialogSizeTable = {{160, 24}};
	public static int boxWidth = 200;
	public static int boxHeight = 240;
	public static boolean needsReset;
	public static String pendingMap;
	public static Object tileData;
	public static String dialogText;
	public static int saveSlot;
	public static int dialogStyle;
	public static boolean flagValue;
	public static String labelText = "";
	public static Scene scene = new Scene();
	public static Input controller = new Input();
	public static MessageBox messageBox = new MessageBox();
	public static StoreScreen shopScreen;
	public static Transition autoTimer = new Transition(100);
	public static Transition transition = new Transition(16);
	public static Music music = new Music("/music/battle.mid");
	public static TextBox textBox = new TextBox();
	public static SaveData saveData = new SaveData();
	public static Actor player;
	/** The actor the view follows: the player, or one a script named. */
	public static Actor focus;
	/** The party's records (Group), in battle order. */
	public static ObjectList party = new ObjectList();
	public static PlayerData playerData;
	private static ObjectList heroTable;
	private static ObjectList enemyTable;
	private static String[] npcTable;
	private static String[] shopTable;
	private static int[] flags = new int[256];
	private static int shopScene;

	public boolean sceneDirty;
	public boolean stateChanged;
	public boolean dialogActive;
	public boolean menuActive;
	public boolean transitioning;
	public int transitionStep;
	public int transitionLength;
	public int selection;
	public String previousMap = "";
	public String nextMap;
	/** The people and things of the map; npcs also holds its roaming monsters. */
	public ObjectList actorList = new ObjectList();
	public int phaseTarget;
	public boolean sceneChanged;
	public int fadeTimer;
	/** The people of the map are built into a new list; npcs takes it once they are. */
	public ObjectList entities;
	/** Cleared by DreamScriptAct.pollInput; nothing else uses it. */
	public Object scriptHandle;
	public boolean[] shopAvailable;
	public ShopItem shopItem;
	public int shopIndex;
	public Image shopImage;
	public boolean shopOpen;
	public boolean saveNeeded;
	public boolean hasNextPage;
	public int pageState;
	public boolean forceDraw;
	public boolean dialogPending;
	public int dialogIndex;
	public boolean needsRedraw;
	public boolean[] switchFlags = new boolean[32];

	int state = 10;
	BattleScene battle;
	DreamScriptAct act;
	private Thread thread;
	private String[] script;
	private int scriptLine;
	private String[] scriptFile;
	private String[] dialogLines;
	private Image picture;
	private Image battleBackground;
	private int transitionMode;
	private int transitionX;
	private int transitionY;
	private int boxStep;
	private boolean pageShown;

	public Game() {
		super(false);
		setFullScreenMode(true);
		skillData = new SkillTable("/data/skill.txt");
		itemData = new SkillTable("/data/item.txt");
		textTable = new TextTable("/data/text.txt");
		npcTable = readLines("/data/npc.txt");
		shopTable = readLines("/script/shop.txt");
		heroTable = new ObjectList();
		String[] lines = readLines("/data/hero.txt");
		for (int i = 0; i < lines.length; i++) {
			heroTable.add(Group.parse(lines[i]));
		}
		enemyTable = new ObjectList();
		lines = readLines("/data/enemy.txt");
		for (int i = 0; i < lines.length; i++) {
			enemyTable.add(EnemyData.parseEnemy(lines[i]));
		}
		shopScreen = new StoreScreen(this);
		battle = new BattleScene(this);
		act = new DreamScriptAct(this);
		battleBackground = Draw.loadImage("/image/battle.png");
		newGame();
	}

	/** The party, bag, purse and first map a new game starts with (/data/start.txt). */
	private void newGame() {
		playerData = new PlayerData(Camera.saveKey);
		saveData.players.add(playerData);
		player = new Actor();
		player.animation = new AnimationPlayer(new Painter("/npc/player.j10"));
		focus = player;
		String[] lines = readLines("/data/start.txt");
		for (int i = 0; i < lines.length; i++) {
			String[] f = split(lines[i], ' ');
			if (f[0].equals("hero")) {
				Group hero = ((Group) heroTable.get(Integer.parseInt(f[1]) - 1)).copy();
				hero.player = playerData;
				party.add(hero);
			} else if (f[0].equals("item")) {
				addItem(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
			} else if (f[0].equals("key")) {
				itemTable.add(new int[]{Integer.parseInt(f[1])});
				itemCounts.add(new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[2])});
			} else if (f[0].equals("gold")) {
				playerData.gold = Integer.parseInt(f[1]);
			} else if (f[0].equals("map")) {
				nextMap = f[1];
			}
		}
		loadMap(0, 0, 0, false);
		sceneChanged = true;
	}

	protected void showNotify() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/** The frame loop stops while another screen is shown. */
	protected void hideNotify() {
		thread = null;
	}

	public void run() {
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			frame();
			flushGraphics();
			long rest = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One frame: the current state, then one step of the running script. */
	public synchronized void frame() {
		graphics = getGraphics();
		switch (state) {
			case 4:
				battleFrame(graphics);
				break;
			case 10:
				mapFrame(graphics);
				break;
			case 36:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setFont(messageFont);
				graphics.setColor(0xFF4040);
				graphics.drawString("\u6e38\u620f\u7ed3\u675f", 120, 150, Graphics.TOP | Graphics.HCENTER);
				graphics.setFont(font);
				break;
			default:
				break;
		}
		runScript();
		Input.endFrame();
	}

	protected void keyPressed(int keyCode) {
		Input.press(keyCode);
	}

	protected void keyReleased(int keyCode) {
		Input.release(keyCode);
	}

	/** 0 the battle is lost: its fade to game over starts; 4 back to the battle; 10 the map; 36 game over. */
	public void changeState(int next) {
		stateChanged = false;
		switch (next) {
			case 0:
				battle.battleState = 4;
				battle.frameCounter = 0L;
				return;
			case 4:
				paused = false;
				break;
			case 10:
				sceneId = 10;
				fadeTimer = 0;
				break;
			default:
				break;
		}
		state = next;
	}

	// ---------------------------------------------------------------- battle

	/** Starts a battle with the party against the foes given by enemy ids; a scripted one fights by itself. */
	public void startBattle(int[] foeIds, boolean scripted) {
		ObjectList foes = new ObjectList();
		for (int i = 0; i < foeIds.length; i++) {
			foes.add(((EnemyData) enemyTable.get(foeIds[i] - 1)).copy());
		}
		battle.autoFight = scripted;
		battle.start(battleBackground, party, foes);
		state = 4;
	}

	private void battleFrame(Graphics g) {
		dialogActive = dialogLines != null;
		menuActive = shopOpen;
		if (!paused) {
			battle.update(controller);
		}
		if (BattleScene.battleFinished) {
			if (BattleScene.battleWon) {
				playerData.gold += battle.goldEarned;
			}
			changeState(nextState);
			return;
		}
		battle.paint(g);
		if (transitioning) {
			drawTransition(g);
		}
	}

	/** A wipe of length frames: mode 1 opens the screen from the point x, y off its centre, mode 0 closes it. */
	public void startTransition(int length, int x, int y, int mode) {
		transitionLength = length;
		transitionStep = 0;
		transitionX = x;
		transitionY = y;
		transitionMode = mode;
		transitioning = true;
	}

	private void drawTransition(Graphics g) {
		transitionStep++;
		int open = transitionMode == 1 ? transitionStep : transitionLength - transitionStep;
		int w = 240 * open / transitionLength;
		int h = 320 * open / transitionLength;
		int left = 120 + transitionX - w / 2;
		int top = 160 + transitionY - h / 2;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, top);
		g.fillRect(0, top + h, 240, 320 - top - h);
		g.fillRect(0, top, left, h);
		g.fillRect(left + w, top, 240 - left - w, h);
		if (transitionStep >= transitionLength) {
			transitioning = false;
		}
	}

	public static boolean isElite(int grade) {
		return grade == 1;
	}

	public static boolean isBoss(int grade) {
		return grade == 2;
	}

	public static void addItem(int id, int count) {
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.get(i);
			if (item.id == id) {
				item.count += count;
				return;
			}
		}
		items.add(new Item(id, count));
	}

	// ---------------------------------------------------------------- map

	/** Loads the map nextMap names and puts the player on tile x, y (the map's start for 0, 0), facing dir. */
	public void loadMap(int x, int y, int dir, boolean keepPeople) {
		saveData.loadMap("/map/" + nextMap + ".txt");
		Camera.mapWidth = computeMapWidth();
		scene.mapImage = null;
		scriptFile = readLines("/script/" + nextMap + ".txt");
		moveTo(x == 0 && y == 0 ? saveData.startX : x, x == 0 && y == 0 ? saveData.startY : y);
		player.baseFrame = dir;
		player.setState(0);
		if (!keepPeople) {
			entities = new ObjectList();
		}
		transition.start();
		fadeTimer = 0;
	}

	public static int computeMapWidth() {
		return saveData.width * 16;
	}

	/** Places the player on tile x, y. */
	public void moveTo(int x, int y) {
		player.x = x * 16 + 8;
		player.y = y * 16 + 15;
	}

	/** Builds the people and monsters of the map's npc and monster lines into entities, then npcs is it. */
	private void spawnNpcs() {
		actorList.clear();
		for (int i = 0; i < saveData.objects.size(); i++) {
			String[] f = (String[]) saveData.objects.get(i);
			boolean person = f[0].equals("npc");
			if (!person && !f[0].equals("monster")) {
				continue;
			}
			int box = person ? 5 : 2;
			Npc npc = new Npc(num(f[1]), person ? num(f[2]) : 0);
			npc.minX = num(f[box]);
			npc.minY = num(f[box + 1]);
			npc.maxX = num(f[box + 2]);
			npc.maxY = num(f[box + 3]);
			if (person) {
				npc.x = num(f[3]) * 16 + 8;
				npc.y = num(f[4]) * 16 + 15;
				npc.speed = num(f[9]);
			} else {
				npc.fixedId = f[6].equals("1");
				npc.x = npc.minX + 8;
				npc.y = npc.minY + 15;
			}
			entities.add(npc);
			if (person) {
				actorList.add(npc);
			}
		}
		npcs = entities;
	}

	private void mapFrame(Graphics g) {
		if (entities != npcs) {
			spawnNpcs();
		}
		if (!paused) {
			if (script == null && dialogLines == null && picture == null && messageBox.isReady()) {
				walk();
				talk();
			}
			scene.updateAll();
			meetMonsters();
			if (state != 10) {
				return;
			}
			for (int i = 0; i < npcs.size(); i++) {
				Actor actor = (Actor) npcs.get(i);
				actor.active = actor.x >= Camera.viewX && actor.x < Camera.viewX + 240 && actor.y >= Camera.viewY && actor.y < Camera.viewY + 320;
			}
			scene.draw(g);
			if (picture != null) {
				g.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (script == null && Input.isPressed(OK)) {
					picture = null;
				}
			}
			if (fadeTimer < 16) {
				fadeTimer++;
				g.setColor(0);
				for (int row = fadeTimer; row < 320; row += 16) {
					g.fillRect(0, row, 240, 16 - fadeTimer);
				}
			}
			transition.advance();
			messageBox.update();
		}
	}

	/** The arrow keys move the player 4 px a frame over walkable tiles. */
	private void walk() {
		int dx = Input.isHeld(32784) ? -4 : Input.isHeld(65600) ? 4 : 0;
		int dy = dx != 0 ? 0 : Input.isHeld(16388) ? -4 : Input.isHeld(131328) ? 4 : 0;
		if (dx == 0 && dy == 0) {
			if (player.state != 0) {
				player.setState(0);
			}
			return;
		}
		player.baseFrame = dy > 0 ? 0 : dy < 0 ? 1 : dx < 0 ? 2 : 3;
		if (saveData.isWalkable((player.x + dx) / 16, (player.y + dy) / 16)) {
			player.x += dx;
			player.y += dy;
		}
		player.setState(1);
		needsReset = true;
		player.animation.advance();
	}

	/** OK beside a person runs the event of the person's id. */
	private void talk() {
		if (!Input.isPressed(OK)) {
			return;
		}
		for (int i = 0; i < npcs.size(); i++) {
			Npc npc = (Npc) npcs.get(i);
			if (npc.mapId > 0 && npc.kind != 20 && Math.abs(npc.x - player.x) <= 24 && Math.abs(npc.y - player.y) <= 24) {
				runEvent(npc.id);
				return;
			}
		}
	}

	/**
	 * Walking into a roaming monster starts a battle with the foes of its map line (the rare foes
	 * for id -2); the monster hides.
	 */
	private void meetMonsters() {
		int monster = -1;
		for (int i = 0; i < npcs.size(); i++) {
			Npc npc = (Npc) npcs.get(i);
			if (npc.mapId != 0) {
				continue;
			}
			monster++;
			if (!npc.hidden && !npc.blinking && Math.abs(npc.x - player.x) < 12 && Math.abs(npc.y - player.y) < 12) {
				npc.startHiding();
				for (int j = 0; j < saveData.objects.size(); j++) {
					String[] f = (String[]) saveData.objects.get(j);
					if (f[0].equals("monster") && monster-- == 0) {
						startBattle(ints(f[npc.id == -2 ? 8 : 7]), false);
						return;
					}
				}
			}
		}
	}

	/** Starts a move of the npc from fromX, fromY to toX, toY over duration frames, facing its way. */
	public static void moveNpc(Npc npc) {
		int dx = npc.toX - npc.fromX;
		int dy = npc.toY - npc.fromY;
		npc.baseFrame = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 1 : 0);
		npc.step = 0;
	}

	/** Moves the npc one frame along its move; true when it has arrived. */
	public static boolean reachedTarget(Npc npc) {
		if (npc.step >= npc.duration) {
			npc.x = npc.toX;
			npc.y = npc.toY;
			return true;
		}
		npc.step++;
		npc.x = npc.fromX + (npc.toX - npc.fromX) * npc.step / npc.duration;
		npc.y = npc.fromY + (npc.toY - npc.fromY) * npc.step / npc.duration;
		return false;
	}

	/** Walks the npc pace px toward the middle of tile tx, ty; arrived becomes 1 there. */
	public static void walkNpc(Npc npc, int tx, int ty, byte pace) {
		int x = tx * 16 + 8;
		int y = ty * 16 + 8;
		if (npc.x != x) {
			npc.x += Math.abs(x - npc.x) < pace ? x - npc.x : (x > npc.x ? pace : -pace);
		} else if (npc.y != y) {
			npc.y += Math.abs(y - npc.y) < pace ? y - npc.y : (y > npc.y ? pace : -pace);
		}
		if (npc.x == x && npc.y == y) {
			npc.arrived = 1;
		}
	}

	/** Column 1 of the person's row in /data/npc.txt: 20 is a thing that neither moves nor shows. */
	public static int getActorType(int mapId) {
		return Integer.parseInt(getNpcColumn(mapId, 1));
	}

	/** A column of the person's row in /data/npc.txt ("mapId kind sprite"). */
	public static String getNpcColumn(int mapId, int column) {
		for (int i = 0; i < npcTable.length; i++) {
			String[] f = split(npcTable[i], ' ');
			if (Integer.parseInt(f[0]) == mapId) {
				return f[column];
			}
		}
		return null;
	}

	public static int indexOf(ObjectList list, int id) {
		for (int i = 0; i < list.size(); i++) {
			if (((Actor) list.get(i)).id == id) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfNpc(int id) {
		return indexOf(actorList, id);
	}

	public Actor findActor(int id) {
		int index = indexOf(actorList, id);
		if (index >= 0) {
			return (Actor) actorList.get(index);
		}
		index = indexOf(npcs, id);
		return index >= 0 ? (Actor) npcs.get(index) : null;
	}

	/** True once the map's transition has finished. */
	public boolean isReady() {
		return transition.isFinished();
	}

	/** The view follows the actor id, or the player again for -1. */
	public void setTarget(int id) {
		Actor actor = id < 0 ? null : findActor(id);
		focus = actor == null ? player : actor;
	}

	/** Writes a block of blocks[index] into the map: its first row is {tileX, tileY}, the others rows of tile codes. */
	public void applyTiles(int index, String text, int[][][] blocks) {
		int[][] block = blocks[index];
		for (int row = 1; row < block.length; row++) {
			for (int col = 0; col < block[row].length; col++) {
				saveData.tiles[(block[0][1] + row - 1) * saveData.width + block[0][0] + col] = (char) block[row][col];
			}
		}
		scene.mapImage = null;
	}

	public void showText(String text) {
		messageBox.show(text, 40, true);
	}

	public static boolean checkFlag(int id) {
		return flags[id] != 0;
	}

	public static void setFlag(int id, int value) {
		flags[id] = value;
	}

	public void setImage(String path) {
		picture = Draw.loadImage(path);
	}

	/** Shows the picture at once. */
	public void redraw() {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
		flushGraphics();
	}

	// ---------------------------------------------------------------- scripts

	/** Runs event id of the map's script: the lines after "@id" up to the next "@". */
	public void runEvent(int id) {
		for (int i = 0; i < scriptFile.length; i++) {
			if (scriptFile[i].equals("@" + id)) {
				script = scriptFile;
				scriptLine = i + 1;
				return;
			}
		}
	}

	/**
	 * Runs script lines until one waits: a command that answers false is asked again next frame.
	 * "if COMMAND" (or "if not COMMAND") runs the lines up to its "end" only when the command answers true.
	 * A command that runs another event (triggerEvent) goes on at that event's first line.
	 */
	private void runScript() {
		if (script == null && sceneChanged) {
			sceneChanged = false;
			runEvent(0);
		}
		while (script != null) {
			if (scriptLine >= script.length || script[scriptLine].startsWith("@")) {
				script = null;
				return;
			}
			String line = script[scriptLine];
			if (line.startsWith("if ")) {
				boolean not = line.startsWith("if not ");
				if (command(line.substring(not ? 7 : 3)) == not) {
					for (int depth = 1; depth > 0; ) {
						scriptLine++;
						depth += script[scriptLine].startsWith("if ") ? 1 : script[scriptLine].equals("end") ? -1 : 0;
					}
				}
			} else if (!line.equals("end")) {
				int at = scriptLine;
				if (!command(line)) {
					return;
				}
				if (scriptLine != at) {
					continue;
				}
			}
			scriptLine++;
		}
	}

	/** Runs one command line; false when the command answered false. */
	private boolean command(String line) {
		String[] f = split(line, ' ');
		String name = f[0];
		String rest = line.length() > name.length() ? line.substring(name.length() + 1) : "";
		if (name.equals("isCurrentMap")) {
			return act.isCurrentMap(rest);
		} else if (name.equals("checkRange")) {
			return act.checkRange(num(f[1]), num(f[2]));
		} else if (name.equals("checkRangeByName")) {
			return act.checkRangeByName(f[1], num(f[2]), num(f[3]));
		} else if (name.equals("isNpcInArea")) {
			return act.isNpcInArea(num(f[1]), num(f[2]), num(f[3]), num(f[4]), num(f[5]));
		} else if (name.equals("hasAtLeastNpcs")) {
			return act.hasAtLeastNpcs(num(f[1]));
		} else if (name.equals("hasNpcWithId")) {
			return act.hasNpcWithId(num(f[1]));
		} else if (name.equals("hasItem")) {
			return act.hasItem(num(f[1]), num(f[2]));
		} else if (name.equals("isNpcActive")) {
			return act.isNpcActive(num(f[1]));
		} else if (name.equals("isNpcAt")) {
			return act.isNpcAt(num(f[1]), num(f[2]), num(f[3]));
		} else if (name.equals("hasFlag")) {
			return act.hasFlag(num(f[1]));
		} else if (name.equals("flagValue")) {
			return flagValue;
		} else if (name.equals("switchFlags")) {
			return switchFlags[num(f[1]) - 1];
		} else if (name.equals("isSceneDone")) {
			return act.isSceneDone();
		} else if (name.equals("isWaitingFor")) {
			return act.isWaitingFor(num(f[1]));
		} else if (name.equals("pollInput")) {
			return act.pollInput();
		} else if (name.equals("updateDialog")) {
			return act.updateDialog();
		} else if (name.equals("updateShopWindow")) {
			return act.updateShopWindow();
		} else if (name.equals("processMenu")) {
			return act.processMenu();
		} else if (name.equals("enterMap")) {
			act.enterMap(rest);
		} else if (name.equals("switchScene")) {
			act.switchScene(rest);
		} else if (name.equals("setDialog")) {
			act.setDialog(rest);
		} else if (name.equals("setPosition")) {
			act.setPosition(num(f[1]), num(f[2]));
		} else if (name.equals("setNpcPath")) {
			act.setNpcPath(num(f[1]), num(f[2]), num(f[3]), num(f[4]), num(f[5]));
		} else if (name.equals("applyTiles")) {
			String[] blocks = split(f[2], '|');
			int[][][] tileBlocks = new int[blocks.length][][];
			for (int i = 0; i < blocks.length; i++) {
				String[] rows = split(blocks[i], ';');
				tileBlocks[i] = new int[rows.length][];
				for (int r = 0; r < rows.length; r++) {
					tileBlocks[i][r] = ints(rows[r]);
				}
			}
			act.applyTiles(num(f[1]), tileBlocks);
		} else if (name.equals("showTextBox")) {
			act.showTextBox(rest);
		} else if (name.equals("setViewport")) {
			act.setViewport(num(f[1]), num(f[2]), num(f[3]), num(f[4]));
		} else if (name.equals("updateScene")) {
			act.updateScene();
		} else if (name.equals("openShopWindow2")) {
			act.openShopWindow2(rest);
		} else if (name.equals("startDialog")) {
			act.startDialog(ints(f[1]));
		} else if (name.equals("resetWait")) {
			act.resetWait();
		} else if (name.equals("showImage")) {
			act.showImage(num(f[1]));
		} else if (name.equals("triggerEvent")) {
			act.triggerEvent(num(f[1]));
		} else if (name.equals("markRedraw")) {
			act.markRedraw(num(f[1]));
		} else if (name.equals("setBooleanFlag")) {
			act.setBooleanFlag(rest);
		} else if (name.equals("setLabel")) {
			act.setLabel(rest);
		} else if (name.equals("setSlotUsed")) {
			act.setSlotUsed(num(f[1]), num(f[2]));
		} else if (name.equals("setGlobalFlag")) {
			act.setGlobalFlag(num(f[1]), num(f[2]));
		} else if (name.equals("useItem")) {
			act.useItem(ints(f[1]));
		} else if (name.equals("clearTarget")) {
			act.clearTarget();
		} else if (name.equals("setTarget")) {
			setTarget(num(f[1]));
		} else if (name.equals("battle")) {
			startBattle(ints(f[1]), true);
		} else if (name.equals("scriptAttack")) {
			battle.scriptAttack(num(f[1]), num(f[2]), num(f[3]), num(f[4]), num(f[5]), num(f[6]));
		} else if (name.equals("scriptHurt")) {
			battle.scriptHurt(num(f[1]), num(f[2]));
		} else if (name.equals("scriptUseSkill")) {
			battle.scriptUseSkill(num(f[1]), num(f[2]), num(f[3]));
		} else if (name.equals("toggleMark")) {
			battle.toggleMark(num(f[1]));
		} else if (name.equals("knockDown")) {
			battle.knockDown(num(f[1]));
		} else if (name.equals("scriptSelectCommand")) {
			battle.scriptSelectCommand(num(f[1]), num(f[2]), num(f[3]));
		} else if (name.equals("scriptSelectSkill")) {
			battle.scriptSelectSkill(num(f[1]), num(f[2]), num(f[3]));
		} else if (name.equals("scriptSelectItem")) {
			battle.scriptSelectItem(num(f[1]), num(f[2]), num(f[3]));
		} else if (name.equals("scriptSelectTarget")) {
			battle.scriptSelectTarget(num(f[1]), num(f[2]));
		} else if (name.equals("isAttackDone")) {
			return battle.isAttackDone();
		} else if (name.equals("isHurtDone")) {
			return battle.isHurtDone();
		} else if (name.equals("isSkillDone")) {
			return battle.isSkillDone();
		} else if (name.equals("isMarked")) {
			return battle.isMarked(num(f[1]));
		} else if (name.equals("isKnockedDown")) {
			return battle.isKnockedDown(num(f[1]));
		} else if (name.equals("isCommandSelected")) {
			return battle.isCommandSelected();
		} else if (name.equals("isSkillSelected")) {
			return battle.isSkillSelected();
		} else if (name.equals("isItemSelected")) {
			return battle.isItemSelected();
		} else if (name.equals("isTargetSelected")) {
			return battle.isTargetSelected();
		} else if (name.equals("endBattle")) {
			battle.exitBattle(10);
		} else {
			System.out.println("unknown script command: " + line);
		}
		return true;
	}

	private static int num(String text) {
		return Integer.parseInt(text);
	}

	/** Comma separated numbers. */
	public static int[] ints(String text) {
		String[] f = split(text, ',');
		int[] values = new int[f.length];
		for (int i = 0; i < f.length; i++) {
			values[i] = Integer.parseInt(f[i]);
		}
		return values;
	}

	// ---------------------------------------------------------------- dialogs and windows

	public void clearWait() {
		phaseTarget = 0;
	}

	/** The dialog shows the texts of these ids, one a page. */
	public void loadDialog(int[] ids) {
		dialogLines = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			dialogLines[i] = textTable.getText(ids[i]);
		}
		dialogIndex = 0;
		boxStep = 0;
	}

	/** A window frame at x, y, w by h. */
	public void drawFrame(int x, int y, int w, int h) {
		Graphics g = graphics;
		g.setClip(0, 0, 240, 320);
		g.setColor(0x283C78);
		g.fillRect(x, y, w, h);
		g.setColor(0xE0D8A0);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	/** Opens the inner box of a window frame a quarter further on each call; true once it is fully open. */
	public boolean expandBox(int x, int y, int w, int h) {
		if (boxStep < 4) {
			boxStep++;
		}
		drawFrame(x - sizeTable[0][xIndex], y - sizeTable[0][yIndex], w + 2 * sizeTable[0][xIndex], h + 2 * sizeTable[0][yIndex]);
		graphics.setColor(0x101830);
		graphics.fillRect(x + w / 2 - w * boxStep / 8, y + h / 2 - h * boxStep / 8, w * boxStep / 4, h * boxStep / 4);
		return boxStep == 4;
	}

	/**
	 * Shows the dialog's page in the window updateDialog opens (the game has one dialog style); OK
	 * turns a page shown since an earlier frame, not the press that opened it. True once every page
	 * has been read, or when there is no dialog.
	 */
	public boolean runDialog(int style) {
		if (dialogLines == null) {
			return true;
		}
		int x = (240 - boxWidth) / 2 + sizeTable[0][xIndex];
		int y = (320 - boxHeight) / 2 + sizeTable[0][yIndex];
		drawFrame((240 - boxWidth) / 2, (320 - boxHeight) / 2, boxWidth, boxHeight);
		graphics.setColor(0x101830);
		graphics.fillRect(x, y, boxWidth - 2 * sizeTable[0][xIndex], boxHeight - 2 * sizeTable[0][yIndex]);
		graphics.setColor(0xFFFFFF);
		graphics.setFont(font);
		graphics.drawString(dialogLines[dialogIndex], x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
		boolean turn = pageShown && Input.isPressed(OK);
		pageShown = !turn;
		if (turn) {
			dialogIndex++;
			if (dialogIndex >= dialogLines.length) {
				dialogLines = null;
				dialogPending = false;
				return true;
			}
		}
		return false;
	}

	/** Outlined text on the frame's graphics: outline copies one pixel around, then the text. */
	public static void drawOutlinedString(String text, int x, int y, int anchor, int outlineColor, int color) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/** A scroll bar for a paged list: the thumb covers the visible rows. */
	public static void drawScrollBar(ObjectList list, Graphics g, int x, int y, int w, int h) {
		g.setColor(0x304060);
		g.fillRect(x, y, w, h);
		if (list.size() > 0) {
			int top = h * list.firstVisible / list.size();
			int size = h * (list.lastVisible - list.firstVisible + 1) / list.size();
			g.setColor(0xC0B070);
			g.fillRect(x + 1, y + top, w - 2, size > 2 ? size : 2);
		}
	}

	/** The label box (labelText) above a window; style 2 centres the text. */
	public static void drawTextBox(int style, int x, int y, boolean framed) {
		int w = dialogSizeTable[0][xIndex];
		int h = dialogSizeTable[0][yIndex];
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x283C78);
		graphics.fillRect(x, y, w, h);
		if (framed) {
			graphics.setColor(0xE0D8A0);
			graphics.drawRect(x, y, w - 1, h - 1);
		}
		graphics.setColor(0xFFFFFF);
		graphics.drawString(labelText, style == 2 ? x + w / 2 : x + 4, y + 4, Graphics.TOP | (style == 2 ? Graphics.HCENTER : Graphics.LEFT));
	}

	// ---------------------------------------------------------------- shop

	/** Shop n of /script/shop.txt ("shop category itemId price"): its three categories, as ShopItems. */
	public static ObjectList getShopStock(int shopNo) {
		ObjectList stock = new ObjectList();
		for (int slot = 0; slot < 3; slot++) {
			stock.add(new ShopItem());
		}
		for (int i = 0; i < shopTable.length; i++) {
			int[] f = ints(shopTable[i].replace(' ', ','));
			if (f[0] == shopNo) {
				((ShopItem) stock.get(f[1])).add(new Item(f[2], f[3]));
			}
		}
		return stock;
	}

	public static ShopItem getShopItem(int slot, ObjectList shop) {
		return (ShopItem) shop.get(slot);
	}

	/** Remembers the scene the shop opened from; clearShop returns to it. */
	public void enterShop(int fromScene) {
		shopScene = fromScene;
	}

	public static void clearShop() {
		sceneId = shopScene;
	}

	/** The first shop frame: the window is drawn whole, and the key that opened the shop buys nothing. */
	public void prepareShop() {
		controller.resetKeys();
		dialogPending = false;
		forceDraw = true;
		pageState = 0;
	}

	public boolean checkPage() {
		return shopItem.lastVisible < shopItem.size() - 1;
	}

	/** Up and down choose a row, left and right a category, OK buys the row, cancel closes the shop. */
	public void updateWindow() {
		if (dialogPending || act.state != 1) {
			return;
		}
		if (Input.isPressed(16388)) {
			BattleScene.moveSelectionUp(shopItem, true);
		} else if (Input.isPressed(131328)) {
			BattleScene.moveSelectionDown(shopItem, true);
		} else if (Input.isPressed(32784) || Input.isPressed(65600)) {
			int step = Input.isPressed(32784) ? 2 : 1;
			for (int slot = (shopIndex + step) % 3; slot != shopIndex; slot = (slot + step) % 3) {
				if (shopAvailable[slot]) {
					shopIndex = slot;
					shopItem = getShopItem(slot, act.shop);
					BattleScene.resetPage(shopItem, 6);
					forceDraw = true;
					break;
				}
			}
		} else if (Input.isPressed(OK)) {
			Item goods = (Item) shopItem.get(shopItem.selectedIndex);
			String result;
			if (playerData.gold >= goods.count) {
				playerData.gold -= goods.count;
				addItem(goods.id, 1);
				saveNeeded = true;
				result = "\u83b7\u5f97 " + itemData.getName(goods.id);
			} else {
				result = "\u91d1\u94b1\u4e0d\u8db3";
			}
			dialogLines = new String[]{result};
			dialogIndex = 0;
			dialogPending = true;
			forceDraw = true;
		} else if (Input.isPressed(CANCEL)) {
			act.state = 2;
		}
		pageState = shopItem.firstVisible / 6;
	}

	/** The goods of the category: name and price a row, the chosen row marked. */
	public void drawShopPanel(int x, int y, int w, int h, int selected, ShopItem goods) {
		Graphics g = graphics;
		int rowH = h / 6;
		g.setClip(x, y, w, h);
		g.setColor(0x101830);
		g.fillRect(x, y, w, h);
		for (int i = goods.firstVisible; i <= goods.lastVisible; i++) {
			Item item = (Item) goods.get(i);
			int top = y + (i - goods.firstVisible) * rowH;
			if (i == selected) {
				g.setColor(0x5060A0);
				g.fillRect(x, top, w, rowH);
			}
			g.setColor(0xFFFFFF);
			g.drawString(itemData.getName(item.id), x + 4, top + 2, Graphics.TOP | Graphics.LEFT);
			g.drawString(String.valueOf(item.count), x + w - 4, top + 2, Graphics.TOP | Graphics.RIGHT);
		}
		g.setClip(0, 0, 240, 320);
	}

	/** The purse under the window. */
	public void drawPurse() {
		int y = (320 + boxHeight) / 2 - sizeTable[footerRow][yIndex] + 4;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x283C78);
		graphics.fillRect((240 - boxWidth) / 2 + 8, y, boxWidth - 16, 14);
		graphics.setColor(0xF0E040);
		graphics.drawString("\u91d1\u94b1 " + playerData.gold, 120, y, Graphics.TOP | Graphics.HCENTER);
		forceDraw = false;
	}

	// ---------------------------------------------------------------- data

	/** The lines of a UTF-8 text resource, without blank lines and comments ("# ..."). */
	public static String[] readLines(String path) {
		InputStream in = Game.class.getResourceAsStream(path);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			String[] all = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
			ObjectList kept = new ObjectList();
			for (int i = 0; i < all.length; i++) {
				String line = all[i].trim();
				if (line.length() > 0 && !line.startsWith("# ") && !line.equals("#")) {
					kept.add(line);
				}
			}
			String[] lines = new String[kept.size()];
			for (int i = 0; i < lines.length; i++) {
				lines[i] = (String) kept.get(i);
			}
			return lines;
		} catch (IOException e) {
			System.out.println("cannot read " + path);
			return new String[0];
		}
	}

	/** The parts of text between separators; runs of separators count as one. */
	public static String[] split(String text, char separator) {
		ObjectList parts = new ObjectList();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == separator) {
				if (i > start) {
					parts.add(text.substring(start, i));
				}
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) parts.get(i);
		}
		return result;
	}
}
