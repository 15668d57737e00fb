<?xml version="1.0" encoding="UTF-8"?>
<!-- DA command output (da_output/command) shown as HTML by a browser opening a saved .xml file; da.css next to it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/da_output">
    <html>
      <head>
        <title><xsl:value-of select="command/command_title"/></title>
        <link rel="stylesheet" type="text/css" href="da.css"/>
      </head>
      <body>
        <xsl:apply-templates select="command"/>
      </body>
    </html>
  </xsl:template>
  <xsl:template match="command">
    <h2><xsl:value-of select="command_title"/></h2>
    <table>
      <tr><th>Menu file</th><td><xsl:value-of select="menu_file"/></td></tr>
      <tr><th>Command</th><td><xsl:value-of select="command_menu"/></td></tr>
      <tr><th>Type</th><td><xsl:value-of select="command_type"/></td></tr>
      <tr><th>Arguments</th><td><xsl:value-of select="normalize-space(command_args)"/></td></tr>
      <tr><th>Executed</th><td><xsl:value-of select="executed_time"/></td></tr>
    </table>
    <pre><xsl:value-of select="output"/></pre>
  </xsl:template>
</xsl:stylesheet>
