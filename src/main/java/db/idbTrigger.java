package db;

import java.util.Vector;

/** Row trigger. getEvents bits: 1 update, 2 delete, 4 add, 8 rollback, 0x10 commit. */
public interface idbTrigger {
	int getEvents();

	void onAdd(Vector row, long tid);

	void onDelete(Vector row, long tid);

	void preUpdate(Vector row, long tid);

	void onUpdate(Vector row, long tid);

	void onCommit(long tid);

	void onRollback(long tid);
}
