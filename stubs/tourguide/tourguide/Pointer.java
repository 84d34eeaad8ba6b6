// Part of the stand-in for the tour-guide overlay library (package tourguide.tourguide), which no
// registry serves; see TourGuide.
package tourguide.tourguide;

/** A marker drawn on the step's view; the tours use none. */
public class Pointer {
}
