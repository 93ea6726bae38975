/*
 * Converts request DTOs for products, categories, messages, VAT types and measurement units into
 * JSON strings, and parses the server's JSON replies back into response objects. Each *ToJSon
 * method fills a JSONObject from the DTO's getters and returns its text, or null when org.json
 * rejects a value. Each *FromJSon method reads a fixed set of required keys and returns null if
 * any key is missing or cannot be coerced to the expected type. Parsing a product query reply also
 * downloads each product's image through one shared, lazily built HTTP client. The download sends
 * the query's session cookie and stores the picture in the product as Base64 JPEG text.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.MySSLSocketFactoryCertValidate;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaCategoriaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataCategoria;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.DataProducto;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.GestionCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.GestionProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.MensajeDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.TiposIva;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.TiposMedida;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>
 * Clase que ayuda a realizar la conversion json a objectis y viceversas
 * </p>
 * 
 * 
 */
public class JSONHelper {
	/**
	 * Shared client for image downloads, built by the first createHttpClient call and reused by
	 * later calls while the field stays non-null.
	 */
	private static DefaultHttpClient httpClient = null;
	/**
	 * Milliseconds allowed to establish a connection, so 30 seconds.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;
	/**
	 * Milliseconds a read may wait for data once connected, so 40 seconds; this bounds each image
	 * download stall.
	 */
	private static final int SO_TIMEOUT = 40000;

	/**
	 * Builds the product query body with four keys. A JSONException, such as a non-finite number
	 * passed to put, is logged and the method returns null, so callers must check for null before
	 * sending.
	 */
	public static String consultaProductoToJSon(ConsultaProductosDTO consulta) {
		String data = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("fuc", consulta.getFuc());
			jObj.put("idProducto", consulta.getIdProducto());
			jObj.put("idCategoria", consulta.getIdCategoria());
			jObj.put("codIdioma", consulta.getCodIdioma());
			data = jObj.toString();
		} catch (JSONException e) {
			Log.e("error json productos", "no se ha podido generar json");
		}
		return data;
	}

	/**
	 * Parses the product list reply. Besides turning JSON into objects, it performs one blocking
	 * HTTP request per product, so it must not run on a thread that cannot block. The consulta
	 * argument is only used to reach the session cookie, and its terminal data and user must be
	 * non-null.
	 */
	public static RedCLSRespuestaConsultaProductoDTO respuestaConsultaProductoFromJSon(
			String respuesta, RedCLSConsultaProductosDTO consulta) {
		RedCLSRespuestaConsultaProductoDTO respConsulta = null;
		try {
			respConsulta = new RedCLSRespuestaConsultaProductoDTO();
			JSONObject jObj = new JSONObject(respuesta);
			respConsulta.setRespCode(jObj.getInt("respCode"));
			respConsulta.setRespDesc(jObj.getString("respDesc"));
			// A missing "productos" array throws JSONException and the whole reply becomes null,
			// even though respCode and respDesc were already read.
			JSONArray productos = jObj.getJSONArray("productos");
			List<DataProducto> dprodlist = new ArrayList<DataProducto>();
			for (int i = 0; i < productos.length(); i++) {
				DataProducto dprod = new DataProducto();
				JSONObject jObjProductos = productos.getJSONObject(i);
				dprod.setFuc(jObjProductos.getString("fuc"));
				dprod.setIdProducto(jObjProductos.getInt("idProducto"));
				dprod.setNombre(jObjProductos.getString("nombre"));
				dprod.setDescripcion(jObjProductos.getString("descripcion"));
				List<Integer> idsCat = new ArrayList<Integer>();
				// "idCategoria" comes back as an array, so one product can belong to several
				// categories; an empty array gives an empty list.
				JSONArray arrayCat = jObjProductos.getJSONArray("idCategoria");
				for (int j = 0; j < arrayCat.length(); j++) {
					idsCat.add(arrayCat.getInt(j));
				}
				dprod.setIdCategoria(idsCat);
				dprod.setRefProducto(jObjProductos.getString("refProducto"));
				dprod.setIdTipoMedida(jObjProductos.getInt("idTipoMedida"));
				dprod.setImporte(jObjProductos.getDouble("importe"));
				dprod.setCodMoneda(jObjProductos.getInt("codMoneda"));
				dprod.setCodIdioma(jObjProductos.getInt("codIdioma"));
				dprod.setImpOferta(jObjProductos.getDouble("impOferta"));
				dprod.setPorcentDescuento(jObjProductos
						.getDouble("porcentDescuento"));
				dprod.setPais(jObjProductos.getInt("pais"));
				dprod.setIva(jObjProductos.getInt("iva"));
				dprod.setUrlImagen(jObjProductos.getString("urlImagen"));
				// The URL has to be set just above this call, because the download reads it from
				// dprod. A failed download is logged inside the call, and the product is still
				// added without img64.
				downloadImageFromUrl(dprod, consulta.getTerminalData()
						.getUser().getJsession());
				dprodlist.add(dprod);
			}
			respConsulta.setProductos(dprodlist);

		} catch (JSONException e) {
			Log.e("error json respuesta productos",
					"no se ha podido generar json");
			// Any single bad product discards the whole list rather than skipping that entry.
			return null;
		}
		return respConsulta;
	}

	/**
	 * Serialises a create, update or delete request whose kind is chosen by "accion". For keys
	 * whose getter returns a null object, org.json's put removes the mapping instead of writing
	 * null, so the server sees the key as absent.
	 */
	public static String gestionProductoToJSon(GestionProductosDTO gestion) {
		String data = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("fuc", gestion.getFuc());
			jObj.put("accion", gestion.getAccion());
			jObj.put("idProducto", gestion.getIdProducto());
			jObj.put("nombre", gestion.getNombre());
			jObj.put("descripcion", gestion.getDescripcion());
			jObj.put("idCategoria", gestion.getIdCategoria());
			jObj.put("refProducto", gestion.getRefProducto());
			jObj.put("idTipoMedida", gestion.getIdTipoMedida());
			jObj.put("importe", gestion.getImporte());
			jObj.put("codMoneda", gestion.getCodMoneda());
			jObj.put("codIdioma", gestion.getCodIdioma());
			jObj.put("impOferta", gestion.getImpOferta());
			jObj.put("porcentDescuento", gestion.getPorcentDescuento());
			jObj.put("pais", gestion.getPais());
			jObj.put("iva", gestion.getIva());
			jObj.put("idCategoriaNew", gestion.getIdCategoriaNew());
			// Carries the image as Base64 text, in the same form that encodeTobase64 produces for
			// downloaded images.
			jObj.put("img64", gestion.getImg64());
			data = jObj.toString();
		} catch (JSONException e) {
			Log.e("error json gestionProductoToJSon",
					"no se ha podido generar json");
		}
		return data;
	}

	/**
	 * Parses the reply to a product management request; unlike the query parser it reads a single
	 * "producto" object and downloads no image, so img64 stays unset.
	 */
	public static RedCLSRespuestaGestionProductoDTO respuestaGestionProductoFromJSon(
			String respuesta) {
		RedCLSRespuestaGestionProductoDTO respGestion = null;
		try {
			respGestion = new RedCLSRespuestaGestionProductoDTO();
			JSONObject jObj = new JSONObject(respuesta);
			respGestion.setRespCode(jObj.getInt("respCode"));
			respGestion.setRespDesc(jObj.getString("respDesc"));
			// getJSONObject already yields a JSONObject; turning it into text and parsing it again
			// gives an equivalent copy. A missing or non-object "producto" throws and the result
			// is null.
			JSONObject jObjProductos = new JSONObject(
					String.valueOf(jObj.getJSONObject("producto")));
			DataProducto dprod = new DataProducto();
			dprod.setFuc(jObjProductos.getString("fuc"));
			dprod.setIdProducto(jObjProductos.getInt("idProducto"));
			dprod.setNombre(jObjProductos.getString("nombre"));
			dprod.setDescripcion(jObjProductos.getString("descripcion"));
			List<Integer> idsCat = new ArrayList<Integer>();
			JSONArray arrayCat = jObjProductos.getJSONArray("idCategoria");
			for (int j = 0; j < arrayCat.length(); j++) {
				idsCat.add(arrayCat.getInt(j));
			}
			dprod.setIdCategoria(idsCat);
			dprod.setRefProducto(jObjProductos.getString("refProducto"));
			dprod.setIdTipoMedida(jObjProductos.getInt("idTipoMedida"));
			dprod.setImporte(jObjProductos.getDouble("importe"));
			dprod.setCodMoneda(jObjProductos.getInt("codMoneda"));
			dprod.setCodIdioma(jObjProductos.getInt("codIdioma"));
			dprod.setImpOferta(jObjProductos.getDouble("impOferta"));
			dprod.setPorcentDescuento(jObjProductos
					.getDouble("porcentDescuento"));
			dprod.setPais(jObjProductos.getInt("pais"));
			dprod.setIva(jObjProductos.getInt("iva"));
			dprod.setUrlImagen(jObjProductos.getString("urlImagen"));
			respGestion.setProducto(dprod);
		} catch (JSONException e) {
			Log.e("error json respuestaGestionProductoFromJSon",
					"no se ha podido generar json");
			return null;
		}
		return respGestion;
	}

	/**
	 * Builds the category query; "catPadre" selects a parent category, and getter results are
	 * stored as given.
	 */
	public static String consultaCategoriaToJSon(ConsultaCategoriaDTO consulta) {
		String data = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("codIdioma", consulta.getCodIdioma());
			jObj.put("fuc", consulta.getFuc());
			jObj.put("catPadre", consulta.getCatPadre());
			jObj.put("idCategoria", consulta.getIdCategoria());
			data = jObj.toString();
		} catch (JSONException e) {
			Log.e("error json consultaCategoriaToJSon",
					"no se ha podido generar json");
		}
		return data;
	}

	/**
	 * Parses the category list reply. Every entry must carry all six keys, otherwise the method
	 * logs the error and returns null for the whole reply.
	 */
	public static RedCLSRespuestaConsultaCategoriasDTO respuestaConsultaCategoriasFromJSon(
			String respuesta) {
		RedCLSRespuestaConsultaCategoriasDTO respConsulta = null;
		try {
			respConsulta = new RedCLSRespuestaConsultaCategoriasDTO();
			JSONObject jObj = new JSONObject(respuesta);
			respConsulta.setRespCode(jObj.getInt("respCode"));
			respConsulta.setRespDesc(jObj.getString("respDesc"));
			JSONArray categorias = jObj.getJSONArray("categorias");
			List<DataCategoria> dcatlist = new ArrayList<DataCategoria>();
			for (int i = 0; i < categorias.length(); i++) {
				DataCategoria dcat = new DataCategoria();
				JSONObject jObjCategorias = categorias.getJSONObject(i);
				dcat.setIdCategoria(jObjCategorias.getInt("idCategoria"));
				dcat.setNombre(jObjCategorias.getString("nombre"));
				dcat.setDescripcion(jObjCategorias.getString("descripcion"));
				dcat.setCodIdioma(jObjCategorias.getInt("codIdioma"));
				dcat.setIvaDef(jObjCategorias.getInt("ivaDef"));
				// The parent id is stored as an int, so a top-level category is distinguished only
				// by whatever number the server sends here.
				dcat.setCatPadre(jObjCategorias.getInt("catPadre"));
				dcatlist.add(dcat);
			}
			respConsulta.setCategorias(dcatlist);

		} catch (JSONException e) {
			Log.e("error json respuestaConsultaCategoriasFromJSon",
					"no se ha podido generar json");
			return null;
		}
		return respConsulta;
	}

	/**
	 * Serialises a category create, update or delete request. Here the parent key is
	 * "idCategoriaPadre" and the VAT key is "ivaDefecto", while the reply parsers read "catPadre"
	 * and "ivaDef".
	 */
	public static String gestionCategoriasToJSon(GestionCategoriasDTO gestion) {
		String data = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("accion", gestion.getAccion());
			jObj.put("fuc", gestion.getFuc());
			jObj.put("codIdioma", gestion.getCodIdioma());
			jObj.put("idCategoria", gestion.getIdCategoria());
			jObj.put("idCategoriaPadre", gestion.getIdCategoriaPadre());
			jObj.put("nombre", gestion.getNombre());
			jObj.put("descripcion", gestion.getDescripcion());
			jObj.put("ivaDefecto", gestion.getIvaDefecto());
			jObj.put("categoriaDef", gestion.getCategoriaDef());
			data = jObj.toString();
		} catch (JSONException e) {
			Log.e("error json gestionCategoriasToJSon",
					"no se ha podido generar json");
		}
		return data;
	}

	/**
	 * Parses the reply to a category management request from its single "categoria" object, with
	 * the same required keys as each entry of the list reply.
	 */
	public static RedCLSRespuestaGestionCategoriasDTO respuestaGestionCategoriasFromJSon(
			String respuesta) {
		RedCLSRespuestaGestionCategoriasDTO respGestion = null;
		try {
			respGestion = new RedCLSRespuestaGestionCategoriasDTO();
			JSONObject jObj = new JSONObject(respuesta);
			respGestion.setRespCode(jObj.getInt("respCode"));
			respGestion.setRespDesc(jObj.getString("respDesc"));
			// Same text round trip as in the product management parser; a missing "categoria"
			// makes the method return null.
			JSONObject jObjCategorias = new JSONObject(
					String.valueOf(jObj.getJSONObject("categoria")));
			DataCategoria dcat = new DataCategoria();
			dcat.setIdCategoria(jObjCategorias.getInt("idCategoria"));
			dcat.setNombre(jObjCategorias.getString("nombre"));
			dcat.setDescripcion(jObjCategorias.getString("descripcion"));
			dcat.setCodIdioma(jObjCategorias.getInt("codIdioma"));
			dcat.setIvaDef(jObjCategorias.getInt("ivaDef"));
			dcat.setCatPadre(jObjCategorias.getInt("catPadre"));
			respGestion.setCategoria(dcat);
		} catch (JSONException e) {
			Log.e("error json respuestaGestionCategoriasFromJSon",
					"no se ha podido generar json");
			return null;
		}
		return respGestion;
	}

	/**
	 * Wraps a payload with its signature in a two-key envelope. Any signing or checking of "firma"
	 * is left to the caller.
	 */
	public static String mensajeDTOToJSon(MensajeDTO mensaje) {
		String data = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("firma", mensaje.getFirma());
			jObj.put("mensaje", mensaje.getMensaje());
			data = jObj.toString();
		} catch (JSONException e) {
			Log.e("error json mensajeDTOToJSon",
					"no se ha podido generar json");
		}
		return data;
	}

	/**
	 * Reads the signed envelope back; both "firma" and "mensaje" are required, and org.json
	 * getString turns a non-string value into its text form.
	 */
	public static MensajeDTO mensajeDTOFromJSon(String respuesta) {
		MensajeDTO mensaje = null;
		try {
			mensaje = new MensajeDTO();
			JSONObject jObj = new JSONObject(respuesta);
			mensaje.setFirma(jObj.getString("firma"));
			mensaje.setMensaje(jObj.getString("mensaje"));
		} catch (JSONException e) {
			Log.e("error json mensajeDTOFromJSon",
					"no se ha podido generar json");
			return null;
		}
		return mensaje;
	}

	/**
	 * Downloads the image at dprod's URL and stores it in dprod as Base64 JPEG. It returns
	 * nothing; success shows only as img64 being set. The cookie value is sent as the whole Cookie
	 * header.
	 */
	public static void downloadImageFromUrl(DataProducto dprod, String cookie) {
		createHttpClient();
		// The request is built before the try block, so an IllegalArgumentException from a URL
		// string that is not a valid URI propagates to the caller.
		HttpPost request = new HttpPost(dprod.getUrlImagen());
		HttpResponse response;
		try {
			request.setHeader("Cookie", cookie);
			// A connection or timeout failure lands in the outer IOException handler, and dprod is
			// left unchanged.
			response = httpClient.execute(request);
			Bitmap bitmap = null;
			try {
				// BitmapFactory returns null for content it cannot decode. The null then makes
				// encodeTobase64 throw a NullPointerException, which the catch below logs.
				bitmap = BitmapFactory.decodeStream(response.getEntity()
						.getContent());
				dprod.setImg64(encodeTobase64(bitmap));
			} catch (Exception e) {
				Log.e("error  downloadImageFromUrl",
						"no se ha podido descargar el bitmap de la imagen");
			} finally {
				// Consuming the entity releases the pooled connection back to the manager;
				// skipping it would keep the connection leased and starve the 50-connection pool.
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			}
		} catch (IOException e) {
			Log.e("error  downloadImageFromUrl",
					"no se ha podido descargar la imagen");
		}
	}

	/**
	 * Re-encodes the bitmap as JPEG at quality 100 and returns Base64 text. With Base64.DEFAULT,
	 * Android wraps the output with line breaks every 76 characters. The image must not be null.
	 */
	public static String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so transparent areas of a downloaded PNG lose their
		// transparency in the stored copy.
		image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
		byte[] b = byteArrayOutputStream.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}

	/**
	 * Builds the shared client on first use, with scheme routing, pool limits and timeouts; later
	 * calls return at once because the field is already set.
	 */
	public static void createHttpClient() {
		if (httpClient == null) {
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			try {
				KeyStore trustStore;

				trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

				// Loading with a null stream yields an empty key store, which is handed to the
				// custom socket factory.
				trustStore.load(null, null);

				SSLSocketFactory sf = new MySSLSocketFactoryCertValidate(
						trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				// The http scheme is registered only after the SSL factory is built. If any of the
				// exceptions below is thrown, neither scheme is registered and the client is still
				// created with an empty registry.
				supportedSchemes.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				supportedSchemes.register(new Scheme("https", sf, 443));
			} catch (KeyStoreException e) {
				Log.e("", e.getLocalizedMessage(), e);
			} catch (KeyManagementException e) {
				Log.e("", e.getLocalizedMessage(), e);
			} catch (NoSuchAlgorithmException e) {
				Log.e("", e.getLocalizedMessage(), e);
			} catch (UnrecoverableKeyException e) {
				Log.e("", e.getLocalizedMessage(), e);
			} catch (CertificateException e) {
				Log.e("", e.getLocalizedMessage(), e);
			} catch (IOException e) {
				Log.e("", e.getLocalizedMessage(), e);
			}
			// thread safe callable connections manager
			HttpParams params = new BasicHttpParams();
			// Allows up to 50 pooled connections in total and all 50 to one host, since every
			// image usually comes from the same server.
			params.setParameter("http.conn-manager.max-total", 50);
			params.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(50));
			// Sends request bodies without waiting for a 100-continue reply from the server.
			params.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params,
					CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
					params, supportedSchemes);
			// The client is stored only at the end, so the field is set once it is fully
			// configured.
			httpClient = new DefaultHttpClient(cm, params);
		}
	}
	
	
	/**
	 * Builds the VAT rate query for one country code; on failure it logs and returns null.
	 */
	public static String consultaIvaToJSon(RedCLSConsultaIvaDTO dto) {
		String data=null;
		try {
			JSONObject object = new JSONObject();
			object.put("codPais",dto.getCodPais());
			data = object.toString();
		} catch (JSONException e) {
			Log.e("consultaIvaToJSon", "error generando json");
			return null;
		}
		return data;
	}

	/**
	 * Parses the VAT rate reply into a list of country, id and percentage entries; any malformed
	 * entry makes the whole result null.
	 */
	public static RedCLSRespuestaConsultaIvaDTO respuestaConsultaIvaFromJSon(String json) {
		RedCLSRespuestaConsultaIvaDTO respuesta = null;
		try {
			respuesta = new RedCLSRespuestaConsultaIvaDTO();
			JSONObject jObj = new JSONObject(json);
			respuesta.setRespCode(jObj.getInt("respCode"));
			respuesta.setRespDesc(jObj.getString("respDesc"));
			JSONArray productos = jObj.getJSONArray("tiposIva");
			List<TiposIva> tipoIvas = new ArrayList<TiposIva>();
			for (int i = 0; i < productos.length(); i++) {
				TiposIva tipoIva = new TiposIva();
				JSONObject jObjProductos = productos.getJSONObject(i);
				tipoIva.setCodPais(jObjProductos.getInt("codPais"));
				tipoIva.setIdIva(jObjProductos.getInt("idIva"));
				// The percentage is read as a double, so a rate such as 21 or 10.5 keeps its
				// fraction.
				tipoIva.setPorcIva(jObjProductos.getDouble("porcIva"));
				tipoIvas.add(tipoIva);
			}
			respuesta.setTiposIva(tipoIvas);
		} catch (JSONException e) {
			Log.e("respuestaConsultaIvaFromJSon", "error generando json");
			return null;
		}
		return respuesta;
	}



	/**
	 * Builds the measurement unit query from the language only; its key is "idioma", while the
	 * other queries use "codIdioma".
	 */
	public static String consultaUnidadesMedidaToJSon(RedCLSConsultaUnidadesMedidasDTO dto) {
		String data=null;
		try {
			JSONObject object = new JSONObject();
			object.put("idioma",dto.getIdioma());
			data = object.toString();
		} catch (JSONException e) {
			Log.e("consultaUnidadesMedidaToJSon", "error generando json");
			return null;
		}
		return data;
	}

	
	/**
	 * Parses the measurement unit reply from its "medidas" array. An empty array yields an empty
	 * list, while a missing array yields null.
	 */
	public static RedCLSRespuestaConsultaUnidadesMedidaDTO respuestaConsultaUnidadesMedidaFromJSon(String json) {
		RedCLSRespuestaConsultaUnidadesMedidaDTO respuesta = null;
		try {
			respuesta = new RedCLSRespuestaConsultaUnidadesMedidaDTO();
			JSONObject jObj = new JSONObject(json);
			respuesta.setRespCode(jObj.getInt("respCode"));
			respuesta.setRespDesc(jObj.getString("respDesc"));
			JSONArray productos = jObj.getJSONArray("medidas");
			List<TiposMedida> tipoMedidas = new ArrayList<TiposMedida>();
			for (int i = 0; i < productos.length(); i++) {
				TiposMedida tipoMedida = new TiposMedida();
				JSONObject jObjProductos = productos.getJSONObject(i);
				tipoMedida.setIdMedida(jObjProductos.getInt("idMedida"));
				tipoMedida.setCodIdioma(jObjProductos.getInt("codIdioma"));
				tipoMedida.setDescripcionMedida(jObjProductos.getString("descripcionMedida"));
				tipoMedida.setNombreMedida(jObjProductos.getString("nombreMedida"));
				tipoMedidas.add(tipoMedida);
			}
			respuesta.setMedidas(tipoMedidas);
		} catch (JSONException e) {
			Log.e("respuestaConsultaUnidadesMedidaFromJSon", "error generando json");
			return null;
		}
		return respuesta;
	}
}
