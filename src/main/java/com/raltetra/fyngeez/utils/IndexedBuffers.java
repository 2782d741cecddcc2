/*
 * Keeps four ResizableIntArray columns so that index i in each holds one point's x, y, id and
 * time. append, reset, copyFrom and copyRange each touch all four columns, so size() can read the
 * count from the x column alone.
 */
package com.raltetra.fyngeez.utils;

import javax.annotation.Nonnull;

/**
 * Parallel int buffers of x, y, id and time values.
 */
public final class IndexedBuffers {
  @Nonnull private final ResizableIntArray xs;
  @Nonnull private final ResizableIntArray ys;
  @Nonnull private final ResizableIntArray ids;
  @Nonnull private final ResizableIntArray times;
  /**
   * Passed to every ResizableIntArray and again on reset. size() instead reports how many entries are stored.
   */
  private final int size;

  public IndexedBuffers(int size) {
    this.size = size;
    this.xs = new ResizableIntArray(size);
    this.ys = new ResizableIntArray(size);
    this.ids = new ResizableIntArray(size);
    this.times = new ResizableIntArray(size);
  }

  public void append(int x,
                     int y,
                     @SuppressWarnings("SameParameterValue") int id,
                     @SuppressWarnings("SameParameterValue") int time) {
    xs.append(x);
    ys.append(y);
    ids.append(id);
    times.append(time);
  }

  @Nonnull
  public int[] getXs() {
    // Only the x and y columns have getters. ids and times are shown only through toString.
    return xs.toArray();
  }

  @Nonnull
  public int[] getYs() {
    return ys.toArray();
  }

  public void reset() {
    xs.resetTo(size);
    ys.resetTo(size);
    ids.resetTo(size);
    times.resetTo(size);
  }

  @Override
  public String toString() {
    return "size=" + size() + " id=" + ids + " time=" + times + " x=" + xs + " y=" + ys;
  }

  public void copyFrom(@Nonnull IndexedBuffers that) {
    xs.copyFrom(that.xs);
    ys.copyFrom(that.ys);
    ids.copyFrom(that.ids);
    times.copyFrom(that.times);
  }

  public void copyRange(
      int id, @Nonnull ResizableIntArray times, @Nonnull ResizableIntArray xs, @Nonnull ResizableIntArray ys, int start, int len) {
    // An empty range returns before touching any column, so no id is filled either.
    if (len == 0) return;
    this.xs.copyRange(xs, start, len);
    this.ys.copyRange(ys, start, len);
    // ids has no source column, so the single id is written len times, starting at the current id
    // count.
    this.ids.fill(id, this.ids.size(), len);
    this.times.copyRange(times, start, len);
  }

  public int size() {
    return xs.size();
  }
}
