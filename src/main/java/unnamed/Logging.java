/*
 * Lets implementing classes inherit scala-logging's lazily created logger through one shared
 * interface.
 */
package unnamed;

import com.typesafe.scalalogging.LazyLogging;

public interface Logging  extends LazyLogging {}
