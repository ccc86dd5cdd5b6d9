import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * The resource packer, run by the build: turns each text source here into the pack that
 * GameCanvas reads (int total size, int entry count, the entries' offsets, then the entries).
 *
 * l<lang>_<n>.txt: one string a line, "id text", each written with writeUTF.
 * r<n>.txt: "@id" (or "@id,id,...", one entry under several ids) starts an entry; then b, s or i set the width of the numbers that follow,
 * ":name" marks a place in the entry and "&name" writes its offset as a short,
 * "png W H RRGGBB" writes a flat placeholder image, "|text" the bytes of the text; " #"
 * starts a comment.
 */
public class Pack {

	/**
	 * args[0] is the source folder and args[1] the output folder. Each pack is named after its
	 * source without ".txt".
	 */
	public static void main(String[] args) throws Exception {
		File out = new File(args[1]);
		out.mkdirs();
		for (File f : new File(args[0]).listFiles()) {
			String name = f.getName();
			// Any other file in the folder is ignored.
			if (name.matches("(r\\d+|l\\d+_\\d+)\\.txt")) {
				TreeMap<Integer, byte[]> entries = name.startsWith("l") ? strings(f) : entries(f);
				Files.write(new File(out, name.substring(0, name.length() - 4)).toPath(), pack(entries));
			}
		}
	}

	static TreeMap<Integer, byte[]> strings(File f) throws IOException {
		TreeMap<Integer, byte[]> entries = new TreeMap<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			int space = line.indexOf(' ');
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// writeUTF puts a two-byte length before the text, so each string can be at most 65535
			// encoded bytes.
			new DataOutputStream(bytes).writeUTF(line.substring(space + 1));
			entries.put(Integer.decode(line.substring(0, space)), bytes.toByteArray());
		}
		return entries;
	}

	static TreeMap<Integer, byte[]> entries(File f) throws IOException {
		TreeMap<Integer, List<String>> sources = new TreeMap<>();
		List<String> tokens = null;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			// A '#' starts a comment only at the start of a line or after whitespace, so "|a#b"
			// keeps its '#'.
			for (String t : line.replaceAll("(^|\\s)#.*", "").trim().split("\\s+")) {
				if (t.startsWith("@")) {
					tokens = new ArrayList<>();
					// All the ids share one token list, so the same bytes are written under each
					// id.
					for (String id : t.substring(1).split(",")) sources.put(Integer.decode(id), tokens);
				}
				else if (!t.isEmpty()) tokens.add(t);
			}
		}
		TreeMap<Integer, byte[]> entries = new TreeMap<>();
		for (Map.Entry<Integer, List<String>> e : sources.entrySet()) {
			Map<String, Integer> labels = new HashMap<>();
			// On the first pass a forward "&" finds no label and writes 0. The second pass writes
			// the real offset. The sizes are equal because "&" always writes two bytes.
			write(e.getValue(), labels);
			entries.put(e.getKey(), write(e.getValue(), labels));
		}
		return entries;
	}

	// Run twice: the first pass finds the labels, the second writes their offsets.
	static byte[] write(List<String> tokens, Map<String, Integer> labels) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String width = "b";
		for (int i = 0; i < tokens.size(); i++) {
			String t = tokens.get(i);
			// A width holds until the next width token and starts again as b in each entry.
			if (t.equals("b") || t.equals("s") || t.equals("i")) width = t;
			else if (t.startsWith(":")) labels.put(t.substring(1), out.size());
			else if (t.startsWith("|")) out.writeBytes(t.substring(1));
			else if (t.startsWith("&")) out.writeShort(labels.getOrDefault(t.substring(1), 0));
			else if (t.equals("png")) {
				BufferedImage image = new BufferedImage(Integer.parseInt(tokens.get(++i)),
						Integer.parseInt(tokens.get(++i)), BufferedImage.TYPE_INT_RGB);
				int rgb = Integer.parseInt(tokens.get(++i), 16);
				for (int y = 0; y < image.getHeight(); y++)
					for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
				ImageIO.write(image, "png", out);
			} else {
				// The value is cut to the width: 300 under b writes 44. Long.decode accepts 0x, #
				// and a sign.
				long v = Long.decode(t);
				if (width.equals("b")) out.writeByte((int) v);
				else if (width.equals("s")) out.writeShort((int) v);
				else out.writeInt((int) v);
			}
		}
		return bytes.toByteArray();
	}

	static byte[] pack(TreeMap<Integer, byte[]> entries) throws IOException {
		// The count is the highest id plus one. Missing ids get empty entries, and a source with
		// no entries stops the packer here.
		int count = entries.lastKey() + 1;
		// An 8-byte header plus 4 per offset. For example, ids 0 and 2 of 3 and 5 bytes give count
		// 3, offsets 20, 23, 23 and size 28.
		int size = 8 + 4 * count;
		for (byte[] b : entries.values()) size += b.length;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(size);
		out.writeInt(count);
		int offset = 8 + 4 * count;
		for (int n = 0; n < count; n++) {
			out.writeInt(offset);
			offset += entries.getOrDefault(n, new byte[0]).length;
		}
		for (int n = 0; n < count; n++) out.write(entries.getOrDefault(n, new byte[0]));
		return bytes.toByteArray();
	}
}
