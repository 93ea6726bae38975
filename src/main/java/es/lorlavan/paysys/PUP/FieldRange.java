package es.lorlavan.paysys.PUP;

/**
 * Byte range of one field inside a PUP payload. Both ends are inclusive; nextField moves it on to
 * the following field.
 */
class FieldRange {

	private int start;
	private int end;

	FieldRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	int getStart() {
		return start;
	}

	int getEnd() {
		return end;
	}

	void setStart(int start) {
		this.start = start;
	}

	void setEnd(int end) {
		this.end = end;
	}
}
