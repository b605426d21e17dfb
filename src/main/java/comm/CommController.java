package comm;

/** Created by MainHorizonActivity at start; the Horizon screens call nothing on it. */
public final class CommController {
}
