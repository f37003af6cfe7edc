package com.calbera;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DewarpMappingTest {
  private static void assertMaps(float s, float t, float u, float v, boolean wall, Orientation o) {
    assertArrayEquals(new float[] {s, t}, DewarpMapping.INSTANCE.map(u, v, wall, o), 1e-4f);
  }

  @Test
  public void ceilingMountSweepsTheWholeCircle() {
    // Both ends of the strip meet at the same angle; v runs from the rim in to the centre.
    assertMaps(1f, 0.5f, 0f, 0f, false, Orientation.landscape);
    assertMaps(1f, 0.5f, 1f, 0f, false, Orientation.landscape);
    assertMaps(0.75f, 0.5f, 0f, 0.5f, false, Orientation.landscape);
    assertMaps(0.5f, 1f, 0.25f, 0f, false, Orientation.landscape);
    // Portrait: the top half covers 0..180 degrees, the bottom half 180..360.
    assertMaps(0.5f, 1f, 0.5f, 0f, false, Orientation.portrait);
    assertMaps(0.5f, 0f, 0.5f, 0.5f, false, Orientation.portrait);
    assertMaps(0.5f, 0.25f, 0.5f, 0.75f, false, Orientation.portrait);
  }

  @Test
  public void wallMountLooksAhead() {
    assertMaps(0.5f, 0.5f, 0.5f, 0.5f, true, Orientation.landscape);
    assertMaps(0f, 0.5f, 0f, 0.5f, true, Orientation.landscape);
    assertMaps(1f, 0.5f, 1f, 0.5f, true, Orientation.landscape);
    assertMaps(0.5f, 0.25f, 0.5f, 0f, true, Orientation.landscape);
    // Portrait: the left quarter-turn on top, the right one below.
    assertMaps(0.25f, 0.5f, 0.5f, 0.25f, true, Orientation.portrait);
    assertMaps(0.75f, 0.5f, 0.5f, 0.75f, true, Orientation.portrait);
  }
}
