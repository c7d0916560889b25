/*
 * Declares an empty abstract subclass of AsyncUtils that adds no members.
 */
package accessibility;

import app.hook.AsyncUtils;

public abstract class AccessibilityBaseK extends AsyncUtils {}
