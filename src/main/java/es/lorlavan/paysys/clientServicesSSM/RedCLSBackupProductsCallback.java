/*
 * Groups the callback types for the product backup operations, each a nested single-method
 * interface whose withBlock receives a response DTO and a BackupException. Nested interfaces of an
 * interface are implicitly public and static, so callers can implement them with a lambda. Several
 * types share one signature, but as distinct types a callback for one operation cannot be passed
 * where another is expected. The interfaces are grouped by the DTO they carry: category and
 * product queries, category and product management, sales queries, sale registration, VAT types
 * and units of measure.
 */
package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.BackupException;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaAltaVentaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaCategoriaDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaConsultaVentasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaGestionCategoriasDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaGestionProductosDTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaIVADTO;
import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.RespuestaUnidadesMedidaDTO;

/**
 * Callbacks de RedCLSBackupProductsManager, uno por operación. Se llaman en el hilo principal con la
 * respuesta o con el error (uno de los dos es null).
 */
public interface RedCLSBackupProductsCallback {

	/**
	 * LocalConsultarCategoria, DownloadCategoriasForMerchan and CloudConsultarCategoria all
	 * receive a RespuestaConsultaCategoriaDTO, so their handlers can share code that reads the
	 * category list.
	 */
	interface LocalConsultarCategoria {
		void withBlock(RespuestaConsultaCategoriaDTO respuesta, BackupException exception);
	}

	interface DownloadCategoriasForMerchan {
		void withBlock(RespuestaConsultaCategoriaDTO respuesta, BackupException exception);
	}

	interface CloudConsultarCategoria {
		void withBlock(RespuestaConsultaCategoriaDTO respuesta, BackupException exception);
	}

	/**
	 * The add, modify and delete category callbacks and UploadLocalCategoriasForMerchan all carry
	 * a RespuestaGestionCategoriasDTO.
	 */
	interface LocalAltaCategoria {
		void withBlock(RespuestaGestionCategoriasDTO respuesta, BackupException exception);
	}

	interface LocalModificarCategoria {
		void withBlock(RespuestaGestionCategoriasDTO respuesta, BackupException exception);
	}

	interface LocalBajaCategoria {
		void withBlock(RespuestaGestionCategoriasDTO respuesta, BackupException exception);
	}

	interface UploadLocalCategoriasForMerchan {
		void withBlock(RespuestaGestionCategoriasDTO respuesta, BackupException exception);
	}

	/**
	 * The product interfaces mirror the category ones: three query callbacks carry
	 * RespuestaConsultaProductosDTO, and four management or upload callbacks carry
	 * RespuestaGestionProductosDTO.
	 */
	interface LocalConsultarProducto {
		void withBlock(RespuestaConsultaProductosDTO respuesta, BackupException exception);
	}

	interface DownloadProductosForMerchan {
		void withBlock(RespuestaConsultaProductosDTO respuesta, BackupException exception);
	}

	interface CloudConsultarProducto {
		void withBlock(RespuestaConsultaProductosDTO respuesta, BackupException exception);
	}

	interface LocalAltaProducto {
		void withBlock(RespuestaGestionProductosDTO respuesta, BackupException exception);
	}

	interface LocalModificarProducto {
		void withBlock(RespuestaGestionProductosDTO respuesta, BackupException exception);
	}

	interface LocalBajaProducto {
		void withBlock(RespuestaGestionProductosDTO respuesta, BackupException exception);
	}

	interface UploadLocalProductosForMerchan {
		void withBlock(RespuestaGestionProductosDTO respuesta, BackupException exception);
	}

	/**
	 * The local and cloud sales queries both carry a RespuestaConsultaVentasDTO.
	 */
	interface LocalConsultarVentas {
		void withBlock(RespuestaConsultaVentasDTO respuesta, BackupException exception);
	}

	interface CloudConsultarVentas {
		void withBlock(RespuestaConsultaVentasDTO respuesta, BackupException exception);
	}

	/**
	 * Registering one sale and uploading local sales both report a RespuestaAltaVentaDTO.
	 */
	interface LocalAltaVenta {
		void withBlock(RespuestaAltaVentaDTO respuesta, BackupException exception);
	}

	interface UploadLocalVentasForMerchan {
		void withBlock(RespuestaAltaVentaDTO respuesta, BackupException exception);
	}

	/**
	 * The cloud and local VAT-type queries share RespuestaIVADTO.
	 */
	interface CloudConsultarTiposIva {
		void withBlock(RespuestaIVADTO respuesta, BackupException exception);
	}

	interface LocalConsultarTiposIva {
		void withBlock(RespuestaIVADTO respuesta, BackupException exception);
	}

	/**
	 * The cloud and local unit-of-measure queries share RespuestaUnidadesMedidaDTO.
	 */
	interface CloudConsultarUnidadesMedida {
		void withBlock(RespuestaUnidadesMedidaDTO respuesta, BackupException exception);
	}

	interface LocalConsultarUnidadesMedida {
		void withBlock(RespuestaUnidadesMedidaDTO respuesta, BackupException exception);
	}
}
