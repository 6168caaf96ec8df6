/*
 * Plain subclass of BaseRequest that adds no fields or behavior.
 */
package unnamed;

public class DefaultBaseTask extends BaseRequest {
}
