import static org.junit.Assert.*;

import org.junit.Test;

/** Loading a shipped map (map 0, see gen_maps.py): width, world, ground on both layers, objects and pickups. */
public class MapLoadingTest {
	/**
	 * The height of a column with no ground on that layer.
	 */
	static final int NONE = -32767;

	@Test
	public void map0LoadsAsWritten() {
		Phone.toLevel(); // entry 0 plays map 0 through startLevels -> loadMap

		// One height per pixel column: heightMap and tileMap are indexed by x.
		assertEquals("map width", 1584, GameCanvas.tileCount);
		assertEquals("world", 0, GameCanvas.worldIndex);
		short[] ground = GameCanvas.heightMap[0], upper = GameCanvas.heightMap[1];
		// flat 48, a step to 64, a slope rising 16 over its 64 px, 80, a slope falling 16, 64, the gap, 48
		int[][] g = { { 0, 48 }, { 511, 48 }, { 512, 64 }, { 640, 64 }, { 672, 72 }, { 703, 79 }, { 704, 80 },
				{ 832, 80 }, { 864, 72 }, { 895, 65 }, { 959, 64 }, { 960, NONE }, { 1007, NONE }, { 1008, 48 }, { 1583, 48 } };
		for (int[] p : g)
			assertEquals("ground at " + p[0], p[1], ground[p[0]]);
		// the upper layer holds only the platform 300..555 at 88
		int[][] u = { { 0, NONE }, { 299, NONE }, { 300, 88 }, { 555, 88 }, { 556, NONE }, { 1583, NONE } };
		for (int[] p : u)
			assertEquals("upper layer at " + p[0], p[1], upper[p[0]]);

		// objects 100 + type with their aux byte, at the height written (tileY = viewHeight - height)
		assertEquals(100, GameCanvas.tileMap[560]); // obstacle
		assertEquals(121, GameCanvas.tileMap[1100]);
		assertEquals(106, GameCanvas.tileMap[1400]); // goal
		assertEquals("goal's exit code", 1, GameCanvas.tileAux[1400]);
		assertEquals(0, GameCanvas.tileAux[560]);
		// The obstacle sits on the step, 64 high.
		assertEquals("on the step", GameCanvas.viewHeight - 64, GameCanvas.tileY[560]);
		// pickups 200 + kind: coins (5), food 0 and 1, a life (6)
		assertEquals(205, GameCanvas.tileMap[120]);
		assertEquals(200, GameCanvas.tileMap[200]);
		assertEquals(201, GameCanvas.tileMap[430]);
		assertEquals(206, GameCanvas.tileMap[330]);
		assertEquals(GameCanvas.viewHeight - 88, GameCanvas.tileY[120]);
		// decorations keep their image index; underground pieces 8 and 9 become 0 and 1 outside world 4
		assertEquals(0, GameCanvas.tileMap[150]);
		assertEquals(300, GameCanvas.tileMap[260]);
		assertEquals(301, GameCanvas.tileMap[900]);
		assertEquals("nothing where the map has nothing", -1, GameCanvas.tileMap[561]);
	}
}
