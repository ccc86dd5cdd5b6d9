/** Game options; GameCanvas.getOptions keeps one, and nothing reads it yet. */
public final class Options {
}
