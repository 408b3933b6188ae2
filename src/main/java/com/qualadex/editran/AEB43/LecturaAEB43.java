package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.InformeNorma43;
import com.qualadex.editran.AEB43.beans.RegistrosCuenta;
import com.qualadex.editran.AEB43.exception.ServiceException;
import com.qualadex.editran.DatosFicheros.DatosLeidos;
import com.qualadex.editran.FicherosXML.LecturaTRF;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * Clase que realiza el tratamiento de la lectura de datos en formato AEB43 para almacenarlos en el bean DatosLeidos
 */
public class LecturaAEB43
{
	private static final Log LOG = LogFactory.getLog(LecturaTRF.class);
	private DatosLeidos datosLeidos = null;
	private Normas norma = null;
	private Codes error = Codes.OK;
	
	/***
	 * Constructor de clase
	 */
	public LecturaAEB43()
	{
	}
    
    /***
     * Partiendo de un fichero en formato AEB43 se obtiene un bean DatosLeidos con la información del fichero ordenada
     * @param sFichIN: Fichero en formato AEB43 sobre el que se va a leer información
     * @param lenguaje: Lenguaje del mensaje de error esperado al validar el fichero
     * @param charset: Juego de caracteres con el que se lee el fichero
     */
    public void LeeDatosAEB43 (String sFichIN, Parametros.Lenguaje lenguaje, String charset)
    {
        Norma43AEBUnmarshaller reader = new Norma43AEBUnmarshaller (); 
        
        InformeNorma43 datos = null;
		try 
		{
			// Permissive validation, so the file can still yield data while the reader reports a
			// non-OK code.
			datos = reader.unmarshall (sFichIN, TipoValidacion.Permisiva, lenguaje, charset);
			// A null report or one with no accounts is a file error; datosLeidos and norma are
			// left as they were.
			if (datos == null || datos.getRegistrosCuentas() == null || datos.getRegistrosCuentas().size() <= 0)
			{
			    this.setError (Codes.ERROR_FICHERO);
                return;
			}
			this.setNorma(Normas.AEB43);
			// The reader's code is kept, and the data is still built below even when that code is
			// not OK.
			this.setError(reader.getError());
        }  
        catch (IOException e)
        {
            // On a read failure datosLeidos is not reset, so a result from an earlier call on this
            // instance stays readable.
            this.setError (Codes.ERROR_FICHERO);
            LOG.error (Codes.ERROR_FICHERO, e.getCause());
            return;
        }
        catch (ServiceException e)
        {
            this.setError (Codes.ERROR_FICHERO);
            LOG.error (Codes.ERROR_FICHERO, e.getCause());
            return;
        }
        catch (UnmarshallException e)
        {
            this.setError (Codes.ERROR_FICHERO);
            LOG.error (Codes.ERROR_FICHERO, e.getCause());
            return;
        }

		datosLeidos = new DatosLeidos();
        
        List<RegistrosCuenta> lPagos = datos.getRegistrosCuentas();

        datosLeidos.setNorma(Normas.AEB43);
        datosLeidos.setIdPresentador("", false);
        if (lPagos != null && lPagos.size() > 0)
        {
            DatosLeidos.Pago pagos [] = new DatosLeidos.Pago [lPagos.size()];
            for (int i=0; i<lPagos.size(); i++)
            {
            	pagos[i] = datosLeidos.new Pago ();
            	pagos[i].setIdFiguraPago("", false);
            	// The account is the plain string join of entity, office and number, e.g. "2100" +
            	// "0418" + "4502000051" gives "210004184502000051".
            	pagos[i].setCuenta(lPagos.get(i).getRegCabeceraCuenta().getClaveEntidad()+lPagos.get(i).getRegCabeceraCuenta().getClaveOficina()+lPagos.get(i).getRegCabeceraCuenta().getNumeroCuenta());
            	// Non-numeric counts throw NumberFormatException, which none of the catches above
            	// handle.
            	long numApuntesDebe = Long.parseLong(lPagos.get(i).getRegFinalCuenta().getNumApuntesDebe());
            	long numApuntesHaber = Long.parseLong(lPagos.get(i).getRegFinalCuenta().getNumApuntesHaber());          
            	// Movements are debit plus credit entries, e.g. 3 + 5 = 8.
            	pagos[i].setNMovimientos (numApuntesDebe+numApuntesHaber);  	
            }
            datosLeidos.setNPagos(pagos.length);
            datosLeidos.setPagos(pagos);
        }	    
    }
	
	public DatosLeidos getDatosLeidos ()
	{
		return datosLeidos;
	}
	
	public Normas getNorma() 
	{
		return norma;
	}
	
	public void setNorma(Normas norma)
	{
		this.norma = norma;
	}

	private void setError(Codes codigo)
	{
		this.error = codigo;
	}

	public Codes getError()
	{
		return error;
	}

}
