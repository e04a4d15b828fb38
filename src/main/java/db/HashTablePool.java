package db;

import java.util.Hashtable;

/** A pooled Hashtable; Database hands them out and takes them back reset. */
class HashTablePool extends Hashtable {
	void reset() {
		clear();
	}
}
