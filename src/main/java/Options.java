/** Game options: GameCanvas.getOptions makes one; no member is read. */
public final class Options {
}
