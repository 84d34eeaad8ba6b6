// Part of the stand-in for the tour-guide overlay library (package tourguide.tourguide), which no
// registry serves; see TourGuide.
package tourguide.tourguide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The steps of a tour in order, with the overlay used by steps that set none. */
public class Sequence {

    public enum ContinueMethod { OVERLAY, OVERLAY_LISTENER }

    final List<TourGuide> steps = new ArrayList<>();
    Overlay defaultOverlay;
    ContinueMethod continueMethod = ContinueMethod.OVERLAY;

    public static class SequenceBuilder {

        private final Sequence sequence = new Sequence();

        public SequenceBuilder add(TourGuide... steps) { sequence.steps.addAll(Arrays.asList(steps)); return this; }

        public SequenceBuilder setDefaultOverlay(Overlay overlay) { sequence.defaultOverlay = overlay; return this; }

        /**
         * The pointer is dropped here; the library's builder keeps it for the steps that set none.
         */
        public SequenceBuilder setDefaultPointer(Pointer pointer) { return this; }

        public SequenceBuilder setContinueMethod(ContinueMethod method) { sequence.continueMethod = method; return this; }

        public Sequence build() { return sequence; }
    }
}
