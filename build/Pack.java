import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Packs the game's resources: lang.dat from lang.txt, and the archives gui.bin and res.bin in the
 * format MainCanvas.loadResource reads, with ti.bin from teams.txt, placeholder images, silent
 * music and the SIN and INV_TAN tables. Usage: java Pack.java DATA_DIR OUT_DIR
 */
public class Pack {

	public static void main(String[] args) throws Exception {
		File data = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		write(new File(out, "lang.dat"), lang(new File(data, "lang.txt")));

		List<String> names = new ArrayList<String>();
		List<byte[]> entries = new ArrayList<byte[]>();
		add(names, entries, "ti.bin", teams(new File(data, "teams.txt")));
		add(names, entries, "b.png", png(20, 9, 0xFFFFFF));
		add(names, entries, "bg.png", png(176, 208, 0x1E6B2A));
		add(names, entries, "a.png", png(22, 9, 0xFFFFFF));
		add(names, entries, "s.png", png(150, 60, 0xF0C020));
		add(names, entries, "ms.png", png(100, 50, 0xFFFFFF));
		add(names, entries, "dt.png", png(120, 40, 0xFFFFFF));
		add(names, entries, "cup.png", png(40, 50, 0xE0B000));
		add(names, entries, "0.mid", silentMidi());
		add(names, entries, "1.mid", silentMidi());
		write(new File(out, "gui.bin"), archive(names, entries));

		names.clear();
		entries.clear();
		add(names, entries, "pl.png", players());
		add(names, entries, "player_shorts", playerShorts());
		add(names, entries, "font.png", png(96, 7, 0xFFFFFF));
		add(names, entries, "ball.png", png(24, 6, 0xFFFFFF));
		add(names, entries, "bs.png", png(4, 3, 0x204020));
		add(names, entries, "ref.png", png(27, 16, 0x202020));
		add(names, entries, "ban.png", png(128, 32, 0x2040C0));
		add(names, entries, "tiles.png", tiles());
		add(names, entries, "ps.png", png(12, 5, 0x1C5A24));
		add(names, entries, "ind.png", png(60, 10, 0xFFFF00));
		add(names, entries, "cf.png", png(7, 12, 0xFFFF00));
		add(names, entries, "g1.png", png(64, 30, 0xFFFFFF));
		add(names, entries, "g2.png", png(64, 30, 0xFFFFFF));
		add(names, entries, "g1a.png", png(56, 16, 0xC0C0C0));
		add(names, entries, "text_goal.png", png(120, 24, 0xFFFF00));
		add(names, entries, "text_kickoff.png", png(140, 24, 0xFFFFFF));
		add(names, entries, "toppanel.png", png(176, 20, 0x000000));
		add(names, entries, "spec.png", png(32, 15, 0x806040));
		add(names, entries, "cone.png", png(7, 10, 0xFF8000));
		add(names, entries, "tuta.png", png(20, 9, 0xFFFFFF));
		add(names, entries, "SIN", sine());
		add(names, entries, "INV_TAN", inverseTangent());
		write(new File(out, "res.bin"), archive(names, entries));
	}

	private static void add(List<String> names, List<byte[]> entries, String name, byte[] data) {
		if (data.length > Short.MAX_VALUE)
			throw new IllegalArgumentException(name + " is over 32767 bytes");
		names.add(name);
		entries.add(data);
	}

	private static void write(File file, byte[] data) throws Exception {
		FileOutputStream os = new FileOutputStream(file);
		os.write(data);
		os.close();
	}

	private static List<String> lines(File file) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		List<String> lines = new ArrayList<String>();
		for (String line; (line = in.readLine()) != null;)
			if (line.length() > 0 && line.charAt(0) != '#')
				lines.add(line);
		in.close();
		return lines;
	}

	/** One string a line, in index order; \n stands for a line break. */
	private static byte[] lang(File file) throws Exception {
		List<String> lines = lines(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeInt(lines.size());
		for (int i = 0; i < lines.size(); i++)
			os.writeUTF(lines.get(i).replace("\\n", "\n"));
		return bytes.toByteArray();
	}

	/**
	 * A "team" line gives the type name and five hex colours, then eleven lines give a player's
	 * name and three stats (speed, attack, defence), fields split by '|'.
	 */
	private static byte[] teams(File file) throws Exception {
		List<String> lines = lines(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeByte(lines.size() / 12);
		for (int i = 0; i < lines.size(); i++) {
			String[] f = lines.get(i).split("\\|");
			if (f[0].equals("team")) {
				os.writeUTF(f[1]);
				for (int c = 2; c < 7; c++)
					os.writeInt(Integer.parseInt(f[c], 16));
			} else {
				os.writeUTF(f[0]);
				for (int s = 1; s < 4; s++)
					os.writeByte(Integer.parseInt(f[s]));
			}
		}
		return bytes.toByteArray();
	}

	/** short header size, short count, per entry UTF name, int offset after the header, short length; then the data. */
	private static byte[] archive(List<String> names, List<byte[]> entries) throws Exception {
		int header = 4;
		for (int i = 0; i < names.size(); i++)
			header += 8 + names.get(i).getBytes("UTF-8").length;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeShort(header);
		os.writeShort(names.size());
		int offset = 0;
		for (int i = 0; i < names.size(); i++) {
			os.writeUTF(names.get(i));
			os.writeInt(offset);
			os.writeShort(entries.get(i).length);
			offset += entries.get(i).length;
		}
		for (int i = 0; i < entries.size(); i++)
			os.write(entries.get(i));
		return bytes.toByteArray();
	}

	private static byte[] encode(BufferedImage image) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** A blank placeholder of one colour. */
	private static byte[] png(int w, int h, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, rgb);
		return encode(image);
	}

	/** Two 32x32 grass tiles, a light and a dark shade. */
	private static byte[] tiles() throws Exception {
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 64; x++)
				image.setRGB(x, y, x < 32 ? 0x2E8B3A : 0x267A32);
		return encode(image);
	}

	/**
	 * Palette index of each pixel of a 16x16 player frame: 0 transparent, 1 shirt, 2 shorts, 3
	 * socks (shade of the second colour), 4 skin. The same figure stands in every frame.
	 */
	private static int figure(int x, int y) {
		if (x < 5 || x > 10)
			return 0;
		if (y < 2)
			return 0;
		if (y < 6)
			return x > 5 && x < 10 ? 4 : 0;
		if (y < 11)
			return 1;
		if (y < 13)
			return 2;
		return x == 7 || x == 8 ? 0 : 3;
	}

	/** Indexed 128x112 sheet of 56 frames whose palette holds the marker colours patchImageColors swaps. */
	private static byte[] players() throws Exception {
		byte[] r = {0, (byte) 222, (byte) 255, (byte) 181, (byte) 247};
		byte[] g = {0, 0, (byte) 255, (byte) 181, (byte) 181};
		byte[] b = {0, 33, (byte) 255, (byte) 181, 123};
		BufferedImage image = new BufferedImage(128, 112, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 5, r, g, b, 0));
		for (int y = 0; y < 112; y++)
			for (int x = 0; x < 128; x++)
				image.getRaster().setSample(x, y, 0, figure(x & 15, y & 15));
		return encode(image);
	}

	/** The same sheet as big-endian ARGB4444 shorts with the marker values Bitmap swaps. */
	private static byte[] playerShorts() throws Exception {
		short[] marker = {0, -1, -4088, -4090, -73};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		for (int y = 0; y < 112; y++)
			for (int x = 0; x < 128; x++)
				os.writeShort(marker[figure(x & 15, y & 15)]);
		return bytes.toByteArray();
	}

	/** A format 0 MIDI file with one empty track. */
	private static byte[] silentMidi() {
		return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
	}

	/** round(127 sin i) for whole degrees 0 to 89, read as unsigned bytes. */
	private static byte[] sine() {
		byte[] table = new byte[90];
		for (int i = 0; i < 90; i++)
			table[i] = (byte) Math.round(127 * Math.sin(Math.toRadians(i)));
		return table;
	}

	/** Index a * 10 + b holds the angle in degrees of atan2(a, b), a and b in tenths. */
	private static byte[] inverseTangent() {
		byte[] table = new byte[100];
		for (int a = 0; a < 10; a++)
			for (int b = 0; b < 10; b++)
				table[a * 10 + b] = (byte) Math.round(Math.toDegrees(Math.atan2(a, b)));
		return table;
	}
}
