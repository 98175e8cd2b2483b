package cmg.services;

import cmg.services.config.NodeConfiguration;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a node's watch task in its own VM, step by step, with a node that prints each stopAll.
 * "memory": fills and frees the heap (run with a small -Xmx). "disk used,used ...": before each
 * step writes df.out (what the df on the PATH prints) with /data and /mnt/d$ at those percentages,
 * after a full /data/archive.
 */
public class WatchDriver {
	private static final List<byte[]> hold = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		ConfigurableNode node = (ConfigurableNode) Proxy.newProxyInstance(WatchDriver.class.getClassLoader(),
				new Class<?>[] { ConfigurableNode.class }, (p, m, a) -> {
					System.out.println(m.getName() + " " + a[0]);
					return null;
				});
		Services.getNotificationSender();
		if (args[0].equals("memory")) {
			WatchMemoryTask task = new WatchMemoryTask(node);
			fill();
			freeTo(6);
			step(task); // LOW_MEMORY
			hold.clear();
			System.gc();
			step(task); // LOW_MEMORY_CEASE
			fill();
			freeTo(1);
			step(task); // stopAll, OUT_OF_MEMORY
			step(task); // stopAll again, nothing sent
			hold.clear();
			System.gc();
			step(task); // OUT_OF_MEMORY_CEASE
		} else {
			WatchDiskTask task = new WatchDiskTask(node, new NodeConfiguration(null, 6, null));
			for (int i = 1; i < args.length; i++) {
				String[] used = args[i].split(",");
				Files.writeString(new File("df.out").toPath(), "Filesystem 1K-blocks Used Available Use% Mounted on\n"
						+ "/dev/sda1 1000 0 0 99% /data/archive\n/dev/sdb1 1000 0 0 " + used[0] + "% /data\n"
						+ "/dev/sdc1 1000 0 0 " + used[1] + "% /mnt/d$\n");
				step(task);
			}
		}
		Services.getNotificationSender().flush(5000);
		System.exit(0);
	}

	private static void step(SchedulableTask task) {
		task.execute();
		Services.getNotificationSender().flush(5000);
		System.out.println("step");
	}

	private static void fill() {
		try {
			while (true)
				hold.add(new byte[64 * 1024]);
		} catch (OutOfMemoryError e) {
			// the heap is full of live data
		}
	}

	private static void freeTo(float percent) {
		Runtime r = Runtime.getRuntime();
		while (100f * (r.maxMemory() - r.totalMemory() + r.freeMemory()) / r.maxMemory() < percent) {
			for (int i = 0; i < 4 && !hold.isEmpty(); i++)
				hold.remove(hold.size() - 1);
			System.gc();
		}
	}
}
