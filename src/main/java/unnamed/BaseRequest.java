package unnamed;

/** Base type of the request fragments. */
public class BaseRequest {
}
