/*
 * Turns a server reply for a paged sales query into this object: it decodes the raw bytes, fixes
 * the embedded JSON and parses it. It then copies the response code, description, page counters
 * and sales list out of the "mensaje" object, with each sale's products. setupFromServerResponse
 * reports failures by returning a BackupException instead of throwing, and returns null otherwise.
 * A null return does not always mean success, because a reply without "ventas" marks respCode as
 * an error but still returns null. Parsing overwrites the fields in place, so an instance holds
 * only the last page parsed.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProductoVenta;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.Ventas;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a sales query result, filled either through the constructors and setters or by
 * parsing a server reply.
 */
public class RedCLSRespuestaConsultaVentasDTO extends BackupGenericLibraryResponse {

	private static final String TAG = "RedCLSRespuestaConsultaVentasDTO";

	/**
	 * Zero means the server accepted the query. Any other value read from "mensaje" makes the
	 * parser return an error, and a reply lacking "ventas" sets it to the indeterminate error
	 * code.
	 */
	private int respCode;
	private String respDesc;
	/**
	 * Paging data as reported by the server. Each counter is reset to 0 when its key is absent
	 * from the reply.
	 */
	private int totalPaginas;
	private int paginaActual;
	/**
	 * Element count reported by the server, not the size of ventas, which can be smaller because
	 * entries that are not objects are skipped.
	 */
	private int numElem;
	/**
	 * Replaced by a new list when the reply has "ventas", and set to null when the reply lacks it,
	 * so callers of getVentas must handle null.
	 */
	private List<Ventas> ventas;

	// Constructor por defecto
	public RedCLSRespuestaConsultaVentasDTO() {
		// Neutral starting state: success code, empty description, no pages and an empty list, so
		// a fresh instance never yields a null list.
		this.respCode = 0;
		this.respDesc = "";
		this.totalPaginas = 0;
		this.paginaActual = 0;
		this.numElem = 0;
		this.ventas = new ArrayList<Ventas>();
	}

	// Constructor
	public RedCLSRespuestaConsultaVentasDTO(int respCode, String respDesc, int totalPaginas, int paginaActual,
			int numElem, List<Ventas> ventas) {
		this.respCode = respCode;
		this.respDesc = respDesc;
		this.totalPaginas = totalPaginas;
		this.paginaActual = paginaActual;
		this.numElem = numElem;
		// Keeps the caller's list reference as given. A later parse with "ventas" swaps in a new
		// list and leaves the caller's list untouched.
		this.ventas = ventas;
	}

	/* Getters y Setters */
	public int getRespCode() {
		return respCode;
	}

	public void setRespCode(int respCode) {
		this.respCode = respCode;
	}

	public String getRespDesc() {
		return respDesc;
	}

	public void setRespDesc(String respDesc) {
		this.respDesc = respDesc;
	}

	public int getTotalPaginas() {
		return totalPaginas;
	}

	public void setTotalPaginas(int totalPaginas) {
		this.totalPaginas = totalPaginas;
	}

	public int getPaginaActual() {
		return paginaActual;
	}

	public void setPaginaActual(int paginaActual) {
		this.paginaActual = paginaActual;
	}

	public int getNumElem() {
		return numElem;
	}

	public void setNumElem(int numElem) {
		this.numElem = numElem;
	}

	public List<Ventas> getVentas() {
		return ventas;
	}

	public void setVentas(List<Ventas> ventas) {
		this.ventas = ventas;
	}

	/* Otros Metodos */
	/**
	 * Rellena este objeto a partir de la cadena JSON que le llega en el buffer
	 */
	public BackupException setupFromServerResponse(ByteBuffer buffer) {
		// Returns null on the normal path. Every error path returns a BackupException whose code
		// is either taken from the server's respCode or is a fixed local code.
		final String methodName = "setupFromServerResponse";
		Log.i(TAG, methodName +"::begin");

		BackupException resp = null;
		JSONObject jObj = null;
		String srespuestaAux = "";

		// Only heap buffers backed by an array are read. A null buffer or a direct buffer falls
		// through to the empty-response error with code 1008.
		if (buffer != null && buffer.hasArray()) {

			String msgResponse = null;

			// Si el buffer conteniendo la respuesta no es nulo se obtiene su contenido en una cadena
			final int posInicial = buffer.position();
			// Decoding consumes the buffer from its current position to its limit, which is why
			// the start position is saved first.
			try {

				msgResponse = Charset
					.forName("UTF-8")
					.newDecoder()
					.decode(buffer).toString();

			} catch(CharacterCodingException ex1) {
				Log.i(TAG, ex1.getMessage());
				// The failed UTF-8 attempt may have moved the position, so it is reset for the
				// second decoder to read the same bytes.
				buffer.position(posInicial);

				try {
					// Si sale alguna excepcion al intentar convertir a UTF-8, entonces se intenta a ISO-8859-1
					msgResponse = Charset
						.forName("ISO-8859-1")
						.newDecoder()
						.decode(buffer).toString();

				} catch(CharacterCodingException ex2) {
					// El segundo intento tambien ha fallado, se devuelve la excepcion
					Log.i(TAG, ex2.getMessage());
					// Both decodings failed, so nothing is parsed and the decoder's message is
					// returned with code 1008.
					return new BackupException(ex2.getMessage(), 1008);
				}
			}

			// Plain substring test on the whole text, so the phrase anywhere in the body, even
			// inside a JSON value, rejects the reply.
			if (msgResponse.contains("Error 404")) {
				return new BackupException("Error 404 en respuesta del servidor", 1008);
			}
			// Sustituimos \" por " y el principio "{ por { y }" por }
			srespuestaAux = msgResponse;
			// The server sends "mensaje" as a quoted, escaped JSON string. For example,
			// {"firma":"","mensaje":"{\"respCode\":0}"} becomes
			// {"firma":"","mensaje":"{"respCode":0}"} here, then "{ becomes {, and finally }"
			// becomes }, giving {"firma":"","mensaje":{"respCode":0}}. The replacements apply to
			// the whole text, including any value that happens to contain those sequences.
			srespuestaAux = srespuestaAux.replace("\\\"", "" + "\"");
			srespuestaAux = srespuestaAux.replace("\"{", "" + "{");
			srespuestaAux = srespuestaAux.replace("}\"", "" + "}");
			Log.i(TAG, "srespuestaAux=[[" + srespuestaAux + "]]");

			// Crea un jsonobject a partir de la version ya reemplazada
			try {
				// Malformed JSON after the replacements returns the indeterminate error code.
				jObj = new JSONObject(srespuestaAux);
			} catch (JSONException e) {
				return new BackupException(e.getMessage(), BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			}

			// Control de cuando se recibe {"firma":"","mensaje":"{..}"}
			if (srespuestaAux.contains("\"firma\":\"\"")) {

				if (!jObj.has("mensaje")) {
					return new BackupException("Error en la respuesta del servidor",
						BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				}

				JSONObject jObjAux = RedCLSJSONParser.getJsonObject(jObj,"mensaje");
				if (jObjAux.has("respCode")) {
					int respCode = RedCLSJSONParser.getJsonInt(jObjAux,"respCode");
					if (respCode != 0) {

						// An empty description from BackupErrorType means the code is not one of
						// its own. The message then comes from RedCLSErrorCodes, while the
						// server's code is kept in the exception.
						String descError = BackupErrorType.getDescription(respCode);
						BackupException be;
						if (descError.isEmpty()) {

							RedCLSProcesoErroneoException pee = RedCLSErrorCodes.getExceptionFromCode(respCode,
								"Error en la respuesta del servidor");
							be = new BackupException(pee.getMsgReturn(), respCode);

						} else {
							// Se crea la instancia con el texto
							be = new BackupException(descError, respCode);
						}

						resp = be;
						return resp;
					}
				} else {
					return new BackupException("Error en la respuesta del servidor",
						BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
				}

			}

			// From here on, fields are read from inside "mensaje".
			if (jObj.has("mensaje")) {

				// Every field below is read from the nested "mensaje" object, except the
				// signature, which is read from the outer object.
				JSONObject jObjAux = RedCLSJSONParser.getJsonObject(jObj, "mensaje");

				// respDesc is stored before the code check, so it stays on the object even when an
				// error is returned.
				if (jObjAux.has("respDesc")) {
					this.respDesc = RedCLSJSONParser.getJsonString(jObjAux,"respDesc");
				}

				// Uses the same error mapping as the signature block, but also stores the code in
				// the field. If "respCode" is absent, the field keeps its earlier value, which is
				// 0 on a fresh instance.
				if (jObjAux.has("respCode")) {
					this.respCode = RedCLSJSONParser.getJsonInt(jObjAux,"respCode");
					if (this.respCode != 0) {

						String descError = BackupErrorType.getDescription(this.respCode);
						BackupException be;
						if (descError.isEmpty()) {

							RedCLSProcesoErroneoException pee = RedCLSErrorCodes.getExceptionFromCode(this.respCode,
								"Error en la respuesta del servidor");
							be = new BackupException(pee.getMsgReturn(), this.respCode);

						} else {
							// Se crea la instancia con el texto
							be = new BackupException(descError, this.respCode);
						}

						resp = be;
						return resp;
					}
				}

				// Firma, no se usa
				RedCLSJSONParser.getJsonString(jObj, "firma");

				// numElem, si existe se asigna, sino se asigna 0
				if (jObjAux.has("numElem")) {
					// Counters are overwritten on every parse, so a reply without them clears
					// values left from an earlier page.
					this.numElem = RedCLSJSONParser.getJsonInt(jObjAux,"numElem");
				} else {
					this.numElem = 0;
				}

				// paginaActual, si existe se asigna, sino se asigna 0
				if (jObjAux.has("paginaActual")) {
					this.paginaActual = RedCLSJSONParser.getJsonInt(jObjAux,"paginaActual");
				} else {
					this.paginaActual = 0;
				}

				// totalPaginas, si existe se asigna, sino se asigna 0
				if (jObjAux.has("totalPaginas")) {
					this.totalPaginas = RedCLSJSONParser.getJsonInt(jObjAux,"totalPaginas");
				} else {
					this.totalPaginas = 0;
				}

				// Procesamos las ventas
				if (jObjAux.has("ventas")) {

					this.ventas = null;
					// A fresh list is used, so parsing a second page replaces the first page's
					// sales instead of appending to them.
					this.ventas = new ArrayList<Ventas>();
					JSONArray arrayVentas = null;
					JSONObject jsonVenta = null;

					arrayVentas = RedCLSJSONParser.getJsonArray(jObjAux,"ventas");
					if (arrayVentas != null) {

						if (arrayVentas.length() > 0) {

							// Array entries that cannot be read as JSON objects are skipped
							// silently, so the list can be shorter than the array.
							for (int i = 0, size = arrayVentas.length(); i < size; i++) {

								jsonVenta = null;
								try {

									jsonVenta = arrayVentas.getJSONObject(i);

								} catch (JSONException e) {

									jsonVenta = null;
								}
								if (jsonVenta != null) {

									Ventas miVenta = new Ventas();

									/* Campos que no vienen, pero que hay que rellenar para que este introduzca correctamente los datos en la BD */
									miVenta.flagLogica = 0;
									miVenta.daoid = 0;

									/* Comprobacion de campos y asignacion de valores */

									// descuento
									if (jsonVenta.has("descuento")) {
										// A value that getDouble cannot convert to a number
										// becomes 0.0 instead of aborting the whole reply, and the
										// same holds for every numeric field read this way below.
										Double valorDobleAux = 0.0;

										try {
											valorDobleAux = jsonVenta.getDouble("descuento");
										} catch (JSONException e) {
											valorDobleAux = 0.0;
										}

										miVenta.setDescuento(valorDobleAux);
									} else {
										miVenta.setDescuento(0.0);
									}

									// ipOperacion
									if (jsonVenta.has("ipOperacion")) {
										String valorCadenaAux = RedCLSJSONParser.getJsonString(jsonVenta, "ipOperacion");
										// ipOperacion and fuc are trimmed, while order is stored
										// exactly as received.
										miVenta.setIpOperacion(valorCadenaAux.trim());
									} else {
										miVenta.setIpOperacion("");
									}

									// latitud
									if (jsonVenta.has("latitud")) {
										Double valorDobleAux = 0.0;

										try {
											valorDobleAux = jsonVenta.getDouble("latitud");
										} catch (JSONException e) {
											valorDobleAux = 0.0;
										}

										miVenta.setLatitud(valorDobleAux);
									} else {
										miVenta.setLatitud(0.0);
									}

									// longitud
									if (jsonVenta.has("longitud")) {
										Double valorDobleAux = 0.0;

										try {
											valorDobleAux = jsonVenta.getDouble("longitud");
										} catch (JSONException e) {
											valorDobleAux = 0.0;
										}

										miVenta.setLongitud(valorDobleAux);
									} else {
										miVenta.setLongitud(0.0);
									}

									// estado
									if (jsonVenta.has("estado")) {
										String estado = RedCLSJSONParser.getJsonString(jsonVenta, "estado");
										if (estado.isEmpty()) {
											// An empty or absent state is stored as "X", so estado
											// is never empty.
											miVenta.setEstado("X");
										} else {
											miVenta.setEstado(estado);
										}
									} else {
										miVenta.setEstado("X");
									}

									// fechaVenta
									if (jsonVenta.has("fechaVenta")) {
										Long valorLongAux = 0L;

										try {
											// The value is taken as milliseconds since the epoch.
											// An absent or unreadable value gives epoch 0 in both
											// the Timestamp and the Date copy.
											valorLongAux = jsonVenta.getLong("fechaVenta");
										} catch (JSONException e) {
											valorLongAux = 0L;
										}

										miVenta.setFechaVenta(new Timestamp(valorLongAux));
										miVenta.dateFechaVenta = new Date(valorLongAux);
									} else {
										miVenta.setFechaVenta(new Timestamp(0L));
										miVenta.dateFechaVenta = new Date(0L);
									}

									// fuc
									if (jsonVenta.has("fuc")) {
										String valorCadenaAux = RedCLSJSONParser.getJsonString(jsonVenta, "fuc");
										miVenta.setFuc(valorCadenaAux.trim());
									} else {
										miVenta.setFuc("");
									}

									// idVenta
									if (jsonVenta.has("idVenta")) {
										int idVentaTemp = RedCLSJSONParser.getJsonInt(jsonVenta,"idVenta");
										// Logs each sale id as it is parsed, which helps match log
										// lines to a specific reply.
										Log.i(TAG, "idVenta=" + idVentaTemp);
										miVenta.setIdVenta(idVentaTemp);
									} else {
										miVenta.setIdVenta(0);
									}

									// importe_final
									if (jsonVenta.has("importe_final")) {
										Double valorDobleAux = 0.0;

										try {
											valorDobleAux = jsonVenta.getDouble("importe_final");
										} catch (JSONException e) {
											valorDobleAux = 0.0;
										}

										miVenta.setImporte_final(valorDobleAux);
									} else {
										miVenta.setImporte_final(0.0);
									}

									// importe_inicial
									if (jsonVenta.has("importe_inicial")) {
										Double valorDobleAux = 0.0;

										try {
											valorDobleAux = jsonVenta.getDouble("importe_inicial");
										} catch (JSONException e) {
											valorDobleAux = 0.0;
										}

										miVenta.setImporte_inicial(valorDobleAux);
									} else {
										miVenta.setImporte_inicial(0.0);
									}

									// importe_propina
									if (jsonVenta.has("importe_propina")) {
										Double valorDobleAux = 0.0;

										try {
											valorDobleAux = jsonVenta.getDouble("importe_propina");
										} catch (JSONException e) {
											valorDobleAux = 0.0;
										}

										miVenta.setImporte_propina(valorDobleAux);
									} else {
										miVenta.setImporte_propina(0.0);
									}

									// importe_sinIva
									if (jsonVenta.has("importe_sinIva")) {
										Double valorDobleAux = 0.0;

										try {
											valorDobleAux = jsonVenta.getDouble("importe_sinIva");
										} catch (JSONException e) {
											valorDobleAux = 0.0;
										}

										miVenta.setImporte_sinIva(valorDobleAux);
									} else {
										miVenta.setImporte_sinIva(0.0);
									}

									// moneda
									if (jsonVenta.has("moneda")) {
										int valorIntAux = RedCLSJSONParser.getJsonInt(jsonVenta,"moneda");
										miVenta.setMoneda(valorIntAux);
									} else {
										miVenta.setMoneda(BackupCommonUtils.DEFAULT_CODE_MONEDA);	// Codigo EUR
									}

									// order
									if (jsonVenta.has("order")) {
										String valorCadenaAux = RedCLSJSONParser.getJsonString(jsonVenta, "order");
										miVenta.setOrder(valorCadenaAux);
									} else {
										miVenta.setOrder("");
									}

									// sistema_procesa
									if (jsonVenta.has("sistema_procesa")) {
										String sistema = RedCLSJSONParser.getJsonString(jsonVenta, "sistema_procesa");
										if (sistema.isEmpty()) {
											// An empty or absent sistema_procesa becomes "9", the
											// same way estado defaults to "X".
											miVenta.setSistema_procesa("9");
										} else {
											miVenta.setSistema_procesa(sistema);
										}
									} else {
										miVenta.setSistema_procesa("9");
									}

									// terminal
									if (jsonVenta.has("terminal")) {
										int valorIntAux = RedCLSJSONParser.getJsonInt(jsonVenta,"terminal");
										miVenta.setTerminal(valorIntAux);
									} else {
										miVenta.setTerminal(0);
									}

									// tipo
									if (jsonVenta.has("tipo")) {
										int valorIntAux = RedCLSJSONParser.getJsonInt(jsonVenta,"tipo");
										miVenta.setTipo(valorIntAux);
									} else {
										miVenta.setTipo(0);
									}

									// Procesamos los datos de los productos
									List<DataProductoVenta> vProductosAux = new ArrayList<DataProductoVenta>();
									DataProductoVenta pVenta;
									JSONArray arrayProductosVenta;
									JSONObject jProductoAux;

									// Serializacion
									StringBuilder serialProductosventa = new StringBuilder("");

									if (jsonVenta.has("productos")) {

										arrayProductosVenta = RedCLSJSONParser.getJsonArray(jsonVenta,"productos");
										if (arrayProductosVenta != null) {

											if (arrayProductosVenta.length() > 0) {

												// As with sales, product entries that are not
												// objects are skipped without error.
												for (int iIndiceProducto = 0, iNumeroProductos = arrayProductosVenta.length(); iIndiceProducto < iNumeroProductos; iIndiceProducto++) {

													jProductoAux = null;
													try {

														jProductoAux = arrayProductosVenta.getJSONObject(iIndiceProducto);

													} catch (JSONException e) {
														jProductoAux = null;
													}

													if (jProductoAux != null) {

														pVenta = new DataProductoVenta();

														// idProducto
														if (jProductoAux.has("idProducto")) {
															int valorIntAux = RedCLSJSONParser.getJsonInt(jProductoAux,"idProducto");
															pVenta.setIdProducto(valorIntAux);
														} else {
															pVenta.setIdProducto(0);
														}

														// tipoMedida
														if (jProductoAux.has("tipoMedida")) {
															int valorIntAux = RedCLSJSONParser.getJsonInt(jProductoAux,"tipoMedida");
															pVenta.setTipoMedida(valorIntAux);
														} else {
															pVenta.setTipoMedida(0);
														}

														// importeUnidad
														if (jProductoAux.has("importeUnidad")) {
															Double valorDobleAux = 0.0;

															try {
																valorDobleAux = jProductoAux.getDouble("importeUnidad");
															} catch (JSONException e) {
																valorDobleAux = 0.0;
															}

															pVenta.setImporteUnidad(valorDobleAux);
														} else {
															pVenta.setImporteUnidad(0.0);
														}

														// unidades
														if (jProductoAux.has("unidades")) {
															Double valorDobleAux = 0.0;

															try {
																valorDobleAux = jProductoAux.getDouble("unidades");
															} catch (JSONException e) {
																valorDobleAux = 0.0;
															}

															pVenta.setUnidades(valorDobleAux);
														} else {
															pVenta.setUnidades(0.0);
														}

														vProductosAux.add(pVenta);
														// The serialized products are concatenated in list
														// order with nothing added between them, so
														// serialProductosventa stays aligned with the
														// product list.
														serialProductosventa.append(pVenta.serializar());
														pVenta = null;
													}
												}
											}
										}
									}

									// Both are set even when the sale has no products, giving an
									// empty string and an empty list rather than null.
									miVenta.serialProductosventa = serialProductosventa.toString();
									miVenta.setProductos(vProductosAux);
									this.ventas.add(miVenta);
								}
							}
						}
					}

				} else {
					// respCode de erroneo aunque la respuesta sea correcta
					this.respCode = BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode();
					// The error is recorded only in the fields here, and the method still reaches
					// the final null return, so callers must also check respCode to notice that
					// "ventas" was missing.
					this.setRespDesc("Error en la respuesta del servidor");
					this.ventas = null;
				}
			} else {
				// No existe mensaje, se retorna error
				return new BackupException("Error en la respuesta del servidor",
					BackupErrorType.STATUS_KO_BKP_ERROR_INDETERMINADO.getErrCode());
			}

		} else {
			// Covers both a null buffer and a buffer without a backing array, using the same code
			// as a failed decoding.
			return new BackupException("Respuesta vacía desde servidor", 1008);
		}

		// resp is null whenever control reaches this point, because every assignment to it is
		// followed directly by a return.
		return resp;
	}

}
