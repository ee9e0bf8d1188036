package card.runtime;

import javacard.framework.Shareable;

/** The shareable object of RuntimeApplet: a counter of its own. */
public interface Counter extends Shareable {
	short next();
}
