/*
 * Builds nested CMS-signed receipts in memory with BouncyCastle and writes them to temporary
 * files: an outer signed envelope wraps the receipt text, a closing separator and an inner signed
 * envelope around a 300-byte document. The key pair, certificate and document are built once in
 * criarCertificado and shared by every test, while each test writes its own files through recibo
 * and gravar. The tests call informacoesAssinatura, then conteudoRecibo, then conteudoArquivo, and
 * one test drives the screen's open button and file chooser. Other tests cover unsigned or
 * tampered input and raw Deflater decompression.
 */
package visualizador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.Deflater;

import javax.security.auth.x500.X500Principal;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.text.JTextComponent;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Testa a leitura, a verificação e a extração de recibos assinados montados aqui mesmo
 * com o BouncyCastle, na ordem em que a tela chama o FileUtils.
 */
public class FileUtilsTest
{
    /**
     * Filled with (byte) i, so it runs 0..127, wraps to -128..-1, and restarts at 0 when i is 256;
     * extraction tests compare it byte for byte.
     */
    private static final byte[] DOCUMENTO = new byte[300];

    private static KeyPair chaves;

    private static X509Certificate certificado;

    /**
     * Each test gets a fresh folder that is deleted afterwards, so files from gravar and extracted
     * outputs never collide between tests.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @BeforeClass
    public static void criarCertificado() throws Exception
    {
        // The provider must be registered before any call that names "BC" below, or those calls
        // fail with NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());
        for (int i = 0; i < DOCUMENTO.length; i++)
        {
            DOCUMENTO[i] = (byte) i;
        }
        KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
        gerador.initialize(1024);
        chaves = gerador.generateKeyPair();
        X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
        cert.setSerialNumber(BigInteger.valueOf(4242));
        cert.setIssuerDN(new X500Principal("CN=Autoridade Teste, OU=TI, O=Tribunal, C=BR"));
        cert.setSubjectDN(new X500Principal("CN=Servidor Recibos, O=Tribunal, C=BR"));
        // 86400000 ms is one day, so the certificate is valid from a day before until a day after
        // the moment the class runs.
        cert.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        cert.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        cert.setPublicKey(chaves.getPublic());
        cert.setSignatureAlgorithm("SHA256WithRSAEncryption");
        // The certificate is signed with the key it certifies, although its issuer and subject
        // names differ; the tests only look for those names and the serial in the output.
        certificado = cert.generate(chaves.getPrivate(), "BC");
    }

    private static byte[] assinar(byte[] conteudo) throws Exception
    {
        CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
        gerador.addSigner(chaves.getPrivate(), certificado, CMSSignedDataGenerator.DIGEST_SHA256);
        gerador.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(certificado)), "BC"));
        // Passing true encapsulates the content inside the envelope, so the returned DER bytes
        // carry both the data and the signature.
        return gerador.generate(new CMSProcessableByteArray(conteudo), true, "BC").getEncoded();
    }

    /*
     * Recibo: texto do recibo com os separadores do tipo, o separador final e o envelope do documento.
     */
    private File recibo(String texto, String separadorFinal) throws Exception
    {
        ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
        conteudo.write(texto.getBytes("US-ASCII"));
        conteudo.write(separadorFinal.getBytes("US-ASCII"));
        conteudo.write(assinar(DOCUMENTO));
        return gravar(assinar(conteudo.toByteArray()));
    }

    private File gravar(byte[] bytes) throws Exception
    {
        File arquivo = pasta.newFile();
        FileOutputStream fos = new FileOutputStream(arquivo);
        fos.write(bytes);
        fos.close();
        return arquivo;
    }

    /**
     * Fields are split by ";#;", each process number and movement pair is led by "@#@", and the
     * closing text sits between "&#&"; the expected output below maps these to type 1, two
     * process/movement pairs and "Recibo de Protocolo".
     */
    private static final String TIPO1 = "1;#;peticao:inicial.pdf;#;17/12/2026 10:00:00;#;"
            + "@#@0001234-56.2026@#@Peticao@#@0007890-12.2026@#@Juntada@#@&#&Recibo de Protocolo&#&";

    /**
     * Type 2 uses longer separators, and its test passes a final separator one character longer
     * than type 1's.
     */
    private static final String TIPO2 = "2;#!@;laudo.pdf;#!@;18/12/2026 11:30:00;#!@;"
            + "@#@!@0005555-00.2026@#@!@Laudo@#@!@&#!@&Recibo Tipo Dois&#!@&";

    @Test
    public void abreReciboTipo1ComDoisProcessos() throws Exception
    {
        File arquivo = recibo(TIPO1, "#@&!%");
        FileUtils fileUtils = new FileUtils();
        String assinatura = fileUtils.informacoesAssinatura(arquivo);
        assertTrue(assinatura, assinatura.contains("CN=Autoridade Teste"));
        assertTrue(assinatura, assinatura.contains("Serial Certificado: 4242"));
        assertTrue(assinatura, assinatura.contains("CN=Servidor Recibos"));
        assertTrue(assinatura, assinatura.contains("ASSINATURA V\u00c1LIDA"));
        // Called on the same instance after informacoesAssinatura, in the order the screen uses.
        String texto = fileUtils.conteudoRecibo(arquivo);
        assertContemLinhas(texto, "Tipo Recibo.............: 1", "Nome Arquivo..........: peticao:inicial.pdf",
                "Data Recebimento...: 17/12/2026 10:00:00", "N\u00ba Processo.............: 0001234-56.2026",
                "N\u00ba Movimenta\u00e7\u00e3o.....: Peticao", "N\u00ba Processo.............: 0007890-12.2026",
                "N\u00ba Movimenta\u00e7\u00e3o.....: Juntada", "Recibo de Protocolo");
    }

    @Test
    public void abreReciboTipo2() throws Exception
    {
        File arquivo = recibo(TIPO2, "#@&!%#");
        FileUtils fileUtils = new FileUtils();
        assertTrue(fileUtils.informacoesAssinatura(arquivo).contains("ASSINATURA V\u00c1LIDA"));
        assertContemLinhas(fileUtils.conteudoRecibo(arquivo), "Tipo Recibo.............: 2",
                "Nome Arquivo..........: laudo.pdf", "Data Recebimento...: 18/12/2026 11:30:00",
                "N\u00ba Processo.............: 0005555-00.2026", "N\u00ba Movimenta\u00e7\u00e3o.....: Laudo",
                "Recibo Tipo Dois");
    }

    /*
     * Pela tela (precisa de um display): o arquivo realçado numa abertura cancelada não é carregado.
     */
    @Test(timeout = 60000)
    public void telaIgnoraAberturaCancelada() throws Exception
    {
        File arquivo = recibo(TIPO1, "#@&!%");
        visual tela = new visual();
        abrirPelaTela(tela, arquivo, false);
        assertEquals("", textos(tela));
        abrirPelaTela(tela, arquivo, true);
        String texto = textos(tela);
        assertTrue(texto, texto.contains("ASSINATURA V\u00c1LIDA"));
        tela.dispose();
    }

    private static void abrirPelaTela(visual tela, File arquivo, boolean aprovar) throws Exception
    {
        AbstractButton abrir = null;
        for (AbstractButton botao : componentes(tela, AbstractButton.class))
        {
            // The last button labelled "Abrir Recibo" wins.
            abrir = "Abrir Recibo".equals(botao.getText()) ? botao : abrir;
        }
        // The click is queued instead of awaited so this thread stays free to poll for the chooser
        // while the click's handler is still running.
        EventQueue.invokeLater(abrir::doClick);
        List<JFileChooser> seletor = new ArrayList<>();
        // Polls every 50 ms across all showing windows until a JFileChooser appears; the test's 60
        // s timeout bounds the wait.
        while (seletor.isEmpty())
        {
            Thread.sleep(50);
            for (Window janela : Window.getWindows())
            {
                if (janela.isShowing())
                    seletor.addAll(componentes(janela, JFileChooser.class));
            }
        }
        EventQueue.invokeAndWait(() -> {
            // The file is set before cancelling too, so the cancel case proves the screen ignores
            // a highlighted file.
            seletor.get(0).setSelectedFile(arquivo);
            if (aprovar)
                seletor.get(0).approveSelection();
            else
                seletor.get(0).cancelSelection();
        });
        // An empty task waits until the events queued ahead of it on the event thread have run, so
        // the screen has updated before textos reads it.
        EventQueue.invokeAndWait(() -> {});
    }

    private static String textos(visual tela)
    {
        StringBuilder textos = new StringBuilder();
        for (JTextComponent area : componentes(tela, JTextComponent.class))
        {
            // Text is concatenated in the order componentes finds it, so the result is "" only
            // when every text component is empty.
            textos.append(area.getText());
        }
        return textos.toString();
    }

    /**
     * Walks the tree depth-first and both collects and descends into a match, since a Swing
     * component can itself be a Container.
     */
    private static <T> List<T> componentes(Container pai, Class<T> tipo)
    {
        List<T> achados = new ArrayList<>();
        for (Component filho : pai.getComponents())
        {
            if (tipo.isInstance(filho))
                achados.add(tipo.cast(filho));
            if (filho instanceof Container)
                achados.addAll(componentes((Container) filho, tipo));
        }
        return achados;
    }

    private static void assertContemLinhas(String texto, String... linhas)
    {
        for (String linha : linhas)
        {
            // Each line must follow a space and end in a newline or the end of the text, so ": 1"
            // does not match a line ending ": 12".
            assertTrue(linha + " em\n" + texto, texto.contains(" " + linha + "\n") || texto.endsWith(" " + linha));
        }
    }

    @Test
    public void extraiDocumentoEEnvelope() throws Exception
    {
        File arquivo = recibo(TIPO1, "#@&!%");
        File destino = pasta.newFolder();
        FileUtils fileUtils = new FileUtils();
        fileUtils.informacoesAssinatura(arquivo);
        fileUtils.conteudoRecibo(arquivo);
        fileUtils.conteudoArquivo(destino.getPath(), arquivo);
        // The colon in "peticao:inicial.pdf" becomes "_" in the extracted name, and the envelope
        // is saved beside it with the .p7s extension.
        assertArrayEquals(DOCUMENTO, FileUtils.getBytesFromFile(new File(destino, "peticao_inicial.pdf")));
        byte[] envelope = FileUtils.getBytesFromFile(new File(destino, "peticao_inicial.p7s"));
        assertTrue(new FileUtils().informacoesAssinatura(gravar(envelope)).contains("ASSINATURA V\u00c1LIDA"));
        assertArrayEquals(DOCUMENTO, (byte[]) new CMSSignedData(envelope).getSignedContent().getContent());
    }

    @Test
    public void recusaArquivoNaoAssinadoOuAlterado() throws Exception
    {
        byte[] alterado = FileUtils.getBytesFromFile(recibo(TIPO1, "#@&!%"));
        // ISO-8859-1 maps each byte to one char, so the string index is also the byte index of the
        // date text inside the outer envelope.
        int data = new String(alterado, "ISO-8859-1").indexOf("17/12/2026");
        assertTrue(data >= 0);
        // Changing one digit alters the signed content but not the DER structure, so parsing still
        // works and only signature checking can reject it.
        alterado[data] = '2';
        // The plain text has no CMS wrapping at all; both inputs must throw, and any exception
        // type is accepted.
        for (File arquivo : new File[] { gravar(TIPO1.getBytes("US-ASCII")), gravar(alterado) })
        {
            try
            {
                new FileUtils().informacoesAssinatura(arquivo);
                fail("aceitou " + arquivo);
            }
            catch (Exception esperado)
            {
            }
        }
    }

    @Test
    public void descompactaBytesDoDeflater() throws Exception
    {
        Deflater deflater = new Deflater();
        deflater.setInput(DOCUMENTO);
        deflater.finish();
        // 1024 bytes is more than the deflated size of 300 bytes, so one deflate call after finish
        // returns the whole stream, and copyOf trims it to tamanho.
        byte[] buffer = new byte[1024];
        int tamanho = deflater.deflate(buffer);
        assertArrayEquals(DOCUMENTO, new FileUtils().descompactarBytes(Arrays.copyOf(buffer, tamanho)));
    }
}
