package com.ibm.de.mainz.ecutrans;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * the start: java -jar ecutrans.jar [-z] [-e] &lt;id&gt; &lt;file&gt;...
 * prints every message of the transfer; exits 0 on success, 1 on failure, 2 on wrong arguments
 */
public class EcuTrans {
	public static void main(String[] args) {
		List<String> argl = new ArrayList<String>(Arrays.asList(args));
		boolean compressed = argl.remove("-z");
		boolean encrypted = argl.remove("-e");
		List<File> files = new ArrayList<File>();
		for (String name : argl.subList(Math.min(1, argl.size()), argl.size())) {
			files.add(new File(name));
		}
		if (files.isEmpty() || !files.stream().allMatch(File::isFile)) {
			System.err.println("usage: java -jar ecutrans.jar [-z] [-e] <id> <file>...");
			System.exit(2);
		}

		FileTransfer transfer = new FileTransfer(new TransferData(argl.get(0), files, compressed, encrypted));
		transfer.addObserver(System.out::println);
		// Ctrl-C aborts the transfer
		Thread abort = new Thread(transfer::abortTransfer);
		Runtime.getRuntime().addShutdownHook(abort);
		boolean ok = transfer.startTransfer();
		Runtime.getRuntime().removeShutdownHook(abort);
		System.exit(ok ? 0 : 1);
	}
}
