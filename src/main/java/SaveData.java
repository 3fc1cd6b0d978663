import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// Guarda y carga datos del juego en el store
public final class SaveData {

	// Busca en el indice el registro con ese nombre. recordName es el nombre logico del registro
	public SaveData(String recordName) throws Exception {
		this.recordName = recordName;
		this.recordIndex = 0;
		this.output = null;
		ByteArrayInputStream ba = new ByteArrayInputStream(indexData);
		DataInputStream dis = new DataInputStream(ba);
		for (int i = 0; i < recordCount; ++i) {
			if (dis.readUTF().equals(this.recordName)) {
				dis.readInt();// posicion
				dis.readShort();// tamaño
				this.recordIndex = i;// indice del registro
				break;
			}
			dis.skip(6L);
		}
		dis.close();
	}

	// Carga los bytes crudos del registro activo en RAM
	public final void load() throws Exception {
		records[this.recordIndex] = store.getRecord(this.recordIndex + 2);
	}

	// Guarda los bytes escritos al store
	public final void save() throws Exception {
		if (records[this.recordIndex] != null) {
			if (output != null) {
				byte[] newData = output.toByteArray();
				final int minLen = Math.min(newData.length, records[this.recordIndex].length);
				int i = minLen;
				while (--i >= 0) {
					records[this.recordIndex][i] = newData[i];
				}
				store.setRecord(this.recordIndex + 2, records[this.recordIndex], 0, records[this.recordIndex].length);
				output = null;// limpiar stream de salida
			}
			records[this.recordIndex] = null;// liberar cache
		}
	}

	// Devuelve el stream de entrada sobre los datos cargados
	public final DataInputStream openInput() throws Exception {
		return new DataInputStream(new ByteArrayInputStream(records[this.recordIndex]));
	}


	// Abre un stream de salida con buffer para escribir datos
	public final DataOutputStream openOutput() throws Exception {
		return new DataOutputStream(this.output = new ByteArrayOutputStream());
	}

	// Verifica si existe un save guardado en el store (devuelve true si la firma MFS00 esta presente)
	public static final boolean hasSave() {
		boolean exists = false;
		openStore(false);// abrir store sin crearlo
		try {
			if (store.getNumRecords() > 1) {
				exists = new String(store.getRecord(1), 0, 5).equals("MFS00");
			}
		}
		catch (Exception ex) {

		}
		closeStore();
		return exists;
	}

	// Importa los datos de un archivo al store. filename es el nombre del archivo de datos
	public static final void importData(String filename, int mode) throws Exception {
		openStore(true);// abrir store, creandolo si no existe
		int existing = store.getNumRecords();// registros actuales
		DataInputStream dis = Device.openResource(filename);
		dis.skip(5L);// saltar el header MFS00
		recordCount = dis.readShort();// leer cantidad de registros
		dataLength = dis.readShort();// leer longitud total de datos
		indexData = new byte[dis.readShort()];// array de indices
		dis.readFully(indexData);
		dis.close();// cerrar el stream de indices
		DataInputStream dataStream = Device.openResource(filename);
		byte[] allData = new byte[dataLength];
		dataStream.readFully(allData);
		if (existing == 0) {
			store.addRecord(new byte[5], 0, 5);// reserva el registro 1
		}
		DataInputStream idx = new DataInputStream(new ByteArrayInputStream(indexData));
		for (int i = 0; i < recordCount; ++i) {
			idx.readUTF();// saltar nombre (solo para recorrer)
			idx.readInt();// saltar offset
			byte[] recData = new byte[idx.readShort()];// longitud del registro
			dataStream.readFully(recData);
			if (1 + i < existing) {
				store.setRecord(i + 2, recData, 0, recData.length);
			}
			else {
				store.addRecord(recData, 0, recData.length);
			}
		}
		idx.close();
		store.setRecord(1, allData, 0, allData.length);
		dataStream.close();
		closeStore();
	}

	// Carga el indice y prepara el array de registros desde el store
	public static final void loadIndex() throws Exception {
		openStore(false);// abrir store sin crearlo
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));// registro 1 = indice
		dis.skip(5L);// saltar firma MFS00
		recordCount = dis.readShort();// cantidad de registros
		dataLength = dis.readShort();// longitud total
		indexData = new byte[dis.readShort()];// array de indices
		records = new byte[recordCount][];// array de punteros a registros
		dis.readFully(indexData);
		dis.close();
	}

	// Cierra el store y libera los arrays de indice y registros
	public static final void close() {
		closeStore();
		indexData = null;
		records = null;
	}

	// Abre el store con el nombre fijo "store"
	private static void openStore(boolean writeable) {
		try {
			store = RecordStore.openRecordStore("store", writeable);
		}
		catch (Exception ex) {

		}
	}

	// Cierra el store y lo pone en null
	private static void closeStore() {
		try {
			store.closeRecordStore();
			store = null;
		}
		catch (Exception ex) {

		}
	}

	String recordName;// nombre del registro actual
	int recordIndex;// indice del registro actual
	ByteArrayOutputStream output;// stream de salida con buffer
	private static RecordStore store = null;// store abierto
	private static int recordCount;// cantidad de registros
	private static int dataLength;// longitud total de datos
	private static byte[] indexData;// array con los indices
	private static byte[][] records;// array de punteros a cada registro
}
