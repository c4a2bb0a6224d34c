/*
 * Exposes MainActivity's behaviour unchanged under the ActivityMain class name.
 */
package us.belritia.cm.applock;

public class ActivityMain extends MainActivity {
}
