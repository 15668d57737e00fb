<?xml version="1.0" encoding="UTF-8"?>
<!-- DA command output (da_output/command) as an HTML page -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/da_output">
    <html>
      <head>
        <title><xsl:value-of select="command/command_title"/></title>
        <link rel="stylesheet" href="da.css" type="text/css"/>
      </head>
      <body>
        <xsl:for-each select="command">
          <h2><xsl:value-of select="command_title"/></h2>
          <table>
            <tr><td>Menu file</td><td><xsl:value-of select="menu_file"/></td></tr>
            <tr><td>Command</td><td><xsl:value-of select="command_menu"/></td></tr>
            <tr><td>Type</td><td><xsl:value-of select="command_type"/></td></tr>
            <tr><td>Arguments</td><td><xsl:value-of select="command_args"/></td></tr>
            <tr><td>Run at</td><td><xsl:value-of select="executed_time"/></td></tr>
          </table>
          <pre><xsl:value-of select="output"/></pre>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
