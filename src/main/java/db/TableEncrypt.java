package db;

/** Encrypts and decrypts a table's records in place; keys holds each column's offset. */
public interface TableEncrypt {
	void Encrypt(String table, byte[] row, int rowNum, int[] keys);

	void Decrypt(String table, byte[] row, int rowNum, int[] keys);
}
