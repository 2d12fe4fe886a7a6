package com.briridor.dash.mpd;

/**
 * A single segment entry of a segment timeline.
 */
class TimelineElement {

  /**
   * The start time of the segment.
   */
  long time;

  /**
   * The duration of the segment.
   */
  long duration;

  /**
   * @param startTime The start time of the segment.
   * @param duration The duration of the segment.
   */
  public TimelineElement(long startTime, long duration) {
    this.time = startTime;
    this.duration = duration;
  }

}
